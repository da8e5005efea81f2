/*
 * Holds a single static directory path that stays null until assigned.
 */
package com.ixbedor.sm;

public class Constant {

    public static String mDir;

}
