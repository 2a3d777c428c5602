package app.shortdetail

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class ShortDetailDialogFragment : BottomSheetDialogFragment()
