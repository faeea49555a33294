/*
 * Stand-in for Glide's com.bumptech.glide.load.Key (see Glide.java): what tells one version of an
 * image from another, compared by equals.
 */
package com.bumptech.glide.load;

public interface Key {
}
