/*
 * Imports images into private storage as downscaled, upright JPEGs with random names, and loads
 * them back as Compose ImageBitmaps. import opens the source three times: once for its bounds,
 * once for the sampled pixels and once for Exif. One matrix then scales and rotates the image.
 * loadThumb caches by file name, and delete clears both the files and their cache entries. Camera
 * captures go to a separate cache folder that FileProvider shares and clearCaptures empties.
 */
package com.solbelix.kokopin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.math.max

/**
 * 写真の保存と読み込み。
 *
 * 一枚は長辺を上限1600pxに縮小し、JPEGで内部ストレージへ保存する。
 */
object PhotoStore {

    private const val MAX_SIDE = 1600

    /** サムネイルのキャッシュ（最大80件）。 */
    private val thumbs = LruCache<String, ImageBitmap>(80)

    fun dir(ctx: Context): File = File(ctx.filesDir, "photos").apply { mkdirs() }

    fun file(ctx: Context, name: String) = File(dir(ctx), name)

    /** カメラ撮影用の一時ファイルと、その content:// URI。 */
    fun newCaptureTarget(ctx: Context): Pair<File, Uri> {
        val dir = File(ctx.cacheDir, "capture").apply { mkdirs() }
        val f = File(dir, "cap-${UUID.randomUUID()}.jpg")
        return f to uriFor(ctx, f)
    }

    /**
     * The authority must match the app's FileProvider, and the file must sit in a path that
     * provider shares, or getUriForFile throws.
     */
    fun uriFor(ctx: Context, f: File): Uri =
        FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f)

    /** content:// を内部ストレージへ縮小して取り込む。成功時はファイル名、失敗は null。 */
    fun import(ctx: Context, src: Uri): String? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // If the stream can't be opened or decoded, outWidth stays negative and the check below
        // returns null.
        runCatching { ctx.contentResolver.openInputStream(src)?.use { BitmapFactory.decodeStream(it, null, bounds) } }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // The sample doubles while the halved long side would still reach MAX_SIDE. A 4000x3000
        // photo stops at 2 (4000/4 = 1000 < 1600) and decodes to 2000x1500.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        var bmp = ctx.contentResolver.openInputStream(src)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return null

        // 撮影時のセンサ向きを吸収して正立にする。
        // Exifが無い・読めない画像は 0° のまま
        val degrees = runCatching {
            ctx.contentResolver.openInputStream(src)?.use { ins ->
                when (ExifInterface(ins).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
                )) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            } ?: 0f
        }.getOrDefault(0f)

        // Continuing the example, 1600/2000 = 0.8 gives 1600x1200. An image already within 1600
        // gets a scale of at least 1 and is not enlarged.
        val scale = MAX_SIDE.toFloat() / max(bmp.width, bmp.height)
        if (degrees != 0f || scale < 1f) {
            val m = Matrix()
            if (scale < 1f) m.postScale(scale, scale) // 縮小してから回転する
            if (degrees != 0f) m.postRotate(degrees)
            val out = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
            // createBitmap can return the source itself when nothing changes, so only a replaced
            // bitmap is recycled.
            if (out != bmp) bmp.recycle()
            bmp = out
        }
        val name = "p-${UUID.randomUUID()}.jpg"
        FileOutputStream(file(ctx, name)).use {
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, it)
        }
        bmp.recycle()
        return name
    }

    fun delete(ctx: Context, names: List<String>) {
        names.forEach { runCatching { file(ctx, it).delete() } }
        names.forEach(thumbs::remove)
    }

    fun clearCaptures(ctx: Context) {
        File(ctx.cacheDir, "capture").listFiles()?.forEach { it.delete() }
    }

    fun loadThumb(ctx: Context, name: String, px: Int): ImageBitmap? {
        // The key is the name alone, so later calls get whatever size was decoded first for that
        // name.
        thumbs.get(name)?.let { return it }
        val f = file(ctx, name)
        if (!f.exists()) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.path, bounds)
        var sample = 1
        // For px 200 and a 1600x1200 file the sample reaches 8, giving 200x150.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= px) sample *= 2
        val bmp = BitmapFactory.decodeFile(
            f.path, BitmapFactory.Options().apply { inSampleSize = sample }
        ) ?: return null
        return bmp.asImageBitmap().also { thumbs.put(name, it) }
    }

    /** ビューア用のフル画像。 */
    fun loadFull(ctx: Context, name: String): ImageBitmap? =
        BitmapFactory.decodeFile(file(ctx, name).path)?.asImageBitmap()
}
