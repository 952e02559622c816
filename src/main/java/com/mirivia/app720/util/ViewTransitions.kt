package com.mirivia.app720.util

import c.q.b0

class ViewTransitions : b0() {

    init {
        t0(0)
        l0(c.q.d_2())
        l0(c.q.f_2())
        l0(c.q.e_2())
    }
}
