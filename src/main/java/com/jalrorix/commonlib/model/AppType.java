/*
 * Enumerates two app variants; values() returns them in declaration order, JALRORIX first.
 */
package com.jalrorix.commonlib.model;

public enum AppType {

    JALRORIX, YXS
}
