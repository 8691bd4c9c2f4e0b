/*
 * Stand-in for the Places SDK's TypeFilter: the kind of places an autocomplete offers.
 */
package com.google.android.libraries.places.api.model;

public enum TypeFilter {
    ADDRESS
}
