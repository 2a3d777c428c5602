/*
 * Holds a cell type with its current step and total step count.
 */
package app.bots.model

class TaCell(type: TaCellType, currentStep: Int, totalSteps: Int) {
	var type: TaCellType? = null
	var currentStep = 0
	var totalSteps = 0
	
	init {
		this.type = type
		this.currentStep = currentStep
		this.totalSteps = totalSteps
	}
}
