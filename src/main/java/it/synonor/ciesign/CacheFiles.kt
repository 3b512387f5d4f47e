package it.synonor.ciesign

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import it.synonor.ciesign.util.FontManager
import java.io.File
import java.io.FileOutputStream
import kotlin.math.ceil

/**
 * The graphic signature: one PNG in the app's files, drawn by hand or generated from the name.
 */
object CacheFiles {
    private const val signatureFileName = "signature.png"
    private const val textSize = 120f
    private const val margin = 20

    @JvmStatic
    fun getSignatureFile(context: Context): File = File(context.filesDir, signatureFileName)

    /**
     * Writes the name in the handwriting face (FontManager key 2), black on a transparent
     * bitmap just large enough for it, as the signature PNG.
     */
    @JvmStatic
    fun generateSignature(context: Context, name: String) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.typeface = FontManager.Companion.create(context).getTypeface(2)
        paint.textSize = textSize
        paint.color = Color.BLACK
        val metrics = paint.fontMetrics
        val width = ceil(paint.measureText(name)).toInt().coerceAtLeast(1) + 2 * margin
        val height = ceil(metrics.descent - metrics.ascent).toInt() + 2 * margin
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).drawText(name, margin.toFloat(), margin - metrics.ascent, paint)
        FileOutputStream(getSignatureFile(context)).use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
