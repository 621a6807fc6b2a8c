/*
 * Empty response type for submitExercise, so no field of the reply is read.
 */
package com.jalrorix.wangxiao.bean;

public class ResponseData {
}
