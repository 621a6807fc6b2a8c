/*
 * Declares an empty public class that has no fields or methods.
 */
package com.valletix.appteacher.session;

public class ProfileInfo {
}
