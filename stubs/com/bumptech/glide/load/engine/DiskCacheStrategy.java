/*
 * Stand-in for Glide's DiskCacheStrategy (see Glide.java): the app only ever asks for NONE.
 */
package com.bumptech.glide.load.engine;

public enum DiskCacheStrategy {
    NONE
}
