// Stand-in for the Facebook SDK (sign-in service): a user of the Graph.
package com.facebook.model;

public interface GraphUser extends GraphObject {
    String getId();

    String getUsername();

    String getFirstName();
}
