// Stand-in for Google Play services: what every asynchronous call answers.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
