/*
 * Adapts a plain function into a lifecycle Observer, passing each changed value straight to that
 * function.
 */
package com.mellavel.screens.edit_hopper.base_config.dolar_cost_average

import androidx.lifecycle.Observer

class LambdaObserver(
    private val function: (Any?) -> Unit
) : Observer<Any?> {

    override fun onChanged(value: Any?) {
        function(value)
    }

    // Observers wrapping the same function are considered equal
    override fun equals(other: Any?): Boolean =
        other is LambdaObserver && function == other.function

    /**
     * Consistent with equals, so equal observers share a hash code.
     */
    override fun hashCode(): Int = function.hashCode()
}
