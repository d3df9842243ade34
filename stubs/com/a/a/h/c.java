package com.a.a.h;

/**
 * Stand-in for the image loading library's Request under its short name {@code c}: the value a
 * target keeps (com.a.a.h.b.a stores and returns it). The app calls nothing on it.
 */
public interface c {
}
