package com.mellavel.screens.tutorial.onboarding.selected_coins_screen.main_screen

import com.mellavel.BaseActivity

class OnboardingSelectedCoinsScreen : BaseActivity()
