package com.brivetor.player.ui.phone

import android.content.Intent
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.brivetor.player.player.HybridPlayer
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.util.ReflectionHelpers

/** The player's test rig: Robolectric decoders for H.264/AAC, a local server, a looper pump. */
object PlayerRig {
    /** A 15 s, 64x36 H.264 + AAC clip. */
    private val media: ByteArray = javaClass.getResourceAsStream("/sample.mp4")!!.readBytes()

    /**
     * Shadow codecs that copy input to output, so ExoPlayer finds decoders and reaches READY; none
     * when [register] is false. MediaCodecList and Media3 cache the codec list per process, and a
     * player left from an earlier test may have filled them since the last reset, so both are cleared.
     */
    fun decoders(register: Boolean = true) {
        if (register) for (mime in listOf(MimeTypes.VIDEO_H264, MimeTypes.AUDIO_AAC)) {
            val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }).setIsEncoder(false)
            if (mime == MimeTypes.VIDEO_H264) caps
                .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel62 }))
                .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("rig.$mime").setCapabilities(caps.build()).build())
            ShadowMediaCodec.addDecoder("rig.$mime", ShadowMediaCodec.CodecConfig(100_000, 100_000) { inp, out -> out.put(inp) })
        }
        for (field in listOf("sAllCodecInfos", "sRegularCodecInfos")) ReflectionHelpers.setStaticField(MediaCodecList::class.java, field, null)
        MediaCodecUtil.clearDecoderInfoCache()
    }

    /** Serves [routes]' answer, or else the clip for any path. */
    fun server(routes: (RecordedRequest) -> MockResponse? = { null }) = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = routes(request) ?: MockResponse().setBody(Buffer().write(media))
        }
        start()
    }

    fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    fun launch(id: String, type: String, url: String, index: Int = -1): ActivityController<PhonePlayerActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), PhonePlayerActivity::class.java)
            .putExtra("channel_id", id).putExtra("channel_name", "Ch $id").putExtra("stream_url", url)
            .putExtra("channel_type", type).putExtra("current_index", index)
        return Robolectric.buildActivity(PhonePlayerActivity::class.java, intent).setup()
    }

    fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Clicks row [i] of the latest list dialog. */
    fun pick(i: Int) = latestDialog().listView.performItemClick(null, i, i.toLong())

    fun engine(pref: String) =
        RuntimeEnvironment.getApplication().getSharedPreferences("iptv_prefs", 0).edit().putString(HybridPlayer.PREF_KEY_ENGINE, pref).commit()

    /** Runs the main looper (and with it the fake clock) until [cond] holds. */
    fun idleUntil(timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }
}
