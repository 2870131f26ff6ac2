// Stand-in for Amazon GameCircle (game service): why the service is not ready. The stand-in's
// service is always ready, so it never reports one.
package com.amazon.ags.api;

public enum AmazonGamesStatus {
}
