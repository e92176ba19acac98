package app.home;

import L7.E_2;

import b8.b_2;

import d8.f_2;

public interface HomeApi {
    /**
     * fetchHome takes no arguments. "home" is its only request value.
     */
    @f_2("home")
    b_2<E_2> fetchHome();
}
