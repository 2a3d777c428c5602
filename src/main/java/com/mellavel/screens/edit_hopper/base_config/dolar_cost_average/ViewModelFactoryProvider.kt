/*
 * Hands out the activity's default ViewModel factory whenever it is invoked.
 */
package com.mellavel.screens.edit_hopper.base_config.dolar_cost_average

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ViewModelFactoryProvider(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        // The factory is read from the activity on each call, not stored when this object is
        // built.
        return activity.defaultViewModelProviderFactory
    }
}
