/*
 * Supplies the CreationExtras used to build a ViewModel, taking them from an optional producer or
 * else from the activity's defaults.
 */
package com.mellavel.screens.edit_hopper.base_config.dolar_cost_average

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasProvider(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        // A null producer falls back to the activity's defaults; otherwise the producer's result
        // is used.
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
