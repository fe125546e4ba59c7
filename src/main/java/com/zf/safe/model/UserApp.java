/*
 * Keeps the current user's profile, ID-card details, image paths and score in static fields,
 * shared process-wide and read or written directly without accessors; Username, IdcardNum and the
 * three paths start empty, the rest null.
 */
package com.zf.safe.model;

import android.graphics.Bitmap;

public class UserApp {
    public static String Username="";
    public static Bitmap UserHead;
    public static Bitmap Idcardphoto;
    public static String IdcardNum="";
    public static String IdcarAddress;
    public static String Sex;
    public static String Folk;
    public static String Birthday;
    public static String Issue_authority;
    public static String Time;
    public static String Account;
    public static String Password;
    public static String file_path="";
    public static String front_path="";
    public static String back_path="";
    public static Double score;

}
