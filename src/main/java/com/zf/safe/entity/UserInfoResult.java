/*
 * Declares an empty class with no fields or methods, so it holds no data.
 */
package com.zf.safe.entity;

public class UserInfoResult {
}
