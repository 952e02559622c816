package com.mirivia.app720

import com.mirivia.theswanhotelcollection.R

/** The view ids that the code names `ViewIds.X` are the resource ids `R.id.X`. */
typealias ViewIds = R.id
