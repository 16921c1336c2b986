// Stand-in for the Facebook SDK (not Facebook's code): Graph request methods; callers map ints by ordinal.
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
