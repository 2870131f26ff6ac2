// Stand-in for the Facebook SDK (sign-in service): an object of the Graph; JSON arrays stay
// org.json JSONArrays.
package com.facebook.model;

public interface GraphObject {
    Object getProperty(String propertyName);
}
