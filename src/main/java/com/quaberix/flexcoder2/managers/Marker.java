/*
 * Declares an empty public class with no fields, methods or state.
 */
package com.quaberix.flexcoder2.managers;

public class Marker{}
