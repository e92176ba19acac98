package analytics.events;

import L7.C_2;
import L7.E_2;

import b8.b_2;

import d8.a_2;
import d8.i_2;
import d8.o_2;

public interface EventsApi {
    /**
     * The path and the header name are fixed here, and only the header value and the body vary per
     * call.
     */
    @o_2("events")
    b_2<E_2> postEvents(@i_2("Content-Encoding") String contentEncoding, @a_2 C_2 body);
}
