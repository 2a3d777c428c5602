/*
 * Inflates the technical analysis layout for the order detail screen and binds no data to it. Like
 * the info fragment, it keeps a reference to its host activity.
 */
package app.orderdetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.mellavel.R
import com.mellavel.screens.main_tab.positions.detail_screens.order_detail.screen.OrderPositionDetailScreen

class TechnicalAnalysisFragment : Fragment() {

    var screen: OrderPositionDetailScreen? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With as?, screen is left null when the host is not an OrderPositionDetailScreen.
        screen = activity as? OrderPositionDetailScreen
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_order_position_detail_technical_analysis,
            container,
            false
        )
    }
}
