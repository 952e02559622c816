package com.mirivia.app720.app.features.navigation

import androidx.appcompat.app.AppCompatActivity

/**
 * Feature implementation using the default behaviour of [Feature].
 */

class FeatureImpl(activity: AppCompatActivity) : Feature
