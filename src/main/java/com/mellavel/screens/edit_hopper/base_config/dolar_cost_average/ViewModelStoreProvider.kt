/*
 * Hands out the activity's ViewModelStore, which holds the ViewModels scoped to that activity.
 */
package com.mellavel.screens.edit_hopper.base_config.dolar_cost_average

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        // The store is read on each call, not cached here.
        return activity.viewModelStore
    }
}
