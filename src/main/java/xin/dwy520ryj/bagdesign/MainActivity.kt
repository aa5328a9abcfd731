package xin.dwy520ryj.bagdesign

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import java.lang.ref.WeakReference
import xin.dwy520ryj.bagdesign.privacy.AiDataSharingPrompt

class MainActivity : ComponentActivity() {

    override fun onResume() {
        super.onResume()
        // 每次回到前台时重新登记当前活动，以弱引用持有。
        AiDataSharingPrompt.setActivity(WeakReference(this))
    }

    override fun onPause() {
        // Pairs with the registration in onResume, so the prompt is handed this activity only
        // while it is resumed.
        AiDataSharingPrompt.detach(this)
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Application.onCreate runs before any activity is created, so engine is already assigned
        // here.
        val engine = (application as BagDesignApp).engine
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    RootView(engine)
                }
            }
        }
    }
}
