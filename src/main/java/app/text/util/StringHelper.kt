/*
 * Provides stand-alone helpers that join strings with ints, longs, booleans and objects, append
 * values to a caller's StringBuilder, log the result, or read a text indexer at a summed position.
 * No state is shared and no call order is needed. The JvmName annotation exposes them to Java as
 * static methods of StringHelper.
 */
@file:JvmName("StringHelper")

package app.text.util

import android.content.res.TypedArray
import androidx.recyclerview.widget.RecyclerView
import app.common.util.ObjectUtils
import app.text.index.TextIndexer
import app.text.index.TextIndexerAlt
import com.huawei.allplatform.utils.logger.Logger
import com.huawei.media.video.LogUtils
import com.huawei.media.video.codec.KirinDecoder
import com.huawei.media.video.codec.KirinEncoder
import com.huawei.uikit.hwsubtab.widget.HwSubTabWidget
import kotlin.jvm.internal.Ref

/**
 * A null value is appended as the text "null", as it is for every String? and object parameter in
 * these helpers.
 */
fun newBuilderWith(value: String?): StringBuilder = StringBuilder().append(value)

/**
 * For example, left 5, right 2, width 10 and base 3 give (5-2)*10+3 = 33; Int overflow wraps
 * without error.
 */
fun scaledOffset(left: Int, right: Int, width: Int, base: Int): Int = (left - right) * width + base

fun concatTwo(prefix: String?, suffix: String?): String = prefix + suffix

/**
 * The returned ref is always empty: value is only passed to ObjectUtils.accept and is never stored
 * in element.
 */
fun newNonNullRef(value: Any?): Ref.ObjectRef<Any?> {
    ObjectUtils.accept(value)
    return Ref.ObjectRef<Any?>()
}

/**
 * The message is Logger.e's first argument and the tag joined with the value is the second, so tag
 * "count=" with 3 gives "count=3".
 */
fun logErrorInt(tag: String?, value: Int, message: String?) {
    Logger.e(message, tag + value)
}

fun concatObject(prefix: String?, value: Any?): String = prefix + value

/**
 * Appends to the caller's builder, so the builder still holds the exception text after the call;
 * prefix is passed as LogUtils.e's first argument.
 */
fun logException(exception: Exception, builder: StringBuilder, prefix: String?) {
    builder.append(exception.toString())
    LogUtils.e(prefix, builder.toString())
}

fun logInfoBool(tag: String?, value: Boolean, message: String?) {
    Logger.i(message, tag + value)
}

fun logInfoInt(builder: StringBuilder, value: Int, prefix: String?) {
    builder.append(value)
    LogUtils.i(prefix, builder.toString())
}

/**
 * defaultValue is a dimension resource id resolved through the widget's resources; it is resolved
 * first, even when the array holds a value at index.
 */
fun getDimensionOrDefault(
    hwSubTabWidget: HwSubTabWidget,
    defaultValue: Int,
    array: TypedArray,
    index: Int
): Int {
    val dimensionPixelSize = hwSubTabWidget.getResources().getDimensionPixelSize(defaultValue)
    return array.getDimensionPixelSize(index, dimensionPixelSize)
}

/**
 * For example, 2, 3 and 4 read position 9; any bounds check on the sum is left to the indexer.
 */
fun charAtSum(left: Int, right: Int, width: Int, textIndexer: TextIndexer): Char {
    return textIndexer.charAt(left + right + width)
}

fun concatThree(left: String?, right: String?, suffix: String?): String = left + right + suffix

fun appendTwo(builder: StringBuilder, left: String?, right: String?): String {
    builder.append(left)
    builder.append(right)
    return builder.toString()
}

fun buildWithInt(left: String?, right: Int, suffix: String?): StringBuilder = 
    StringBuilder().append(left).append(right).append(suffix)

fun concatBuilder(left: String?, right: String?): StringBuilder = StringBuilder().append(left).append(right)

fun charAtSumAlt(left: Int, right: Int, width: Int, textIndexer: TextIndexerAlt): Char {
    return textIndexer.charAt(left + right + width)
}

fun buildWithIntPair(left: String?, right: Int, middle: String?, next: Int, suffix: String?): StringBuilder {
    return StringBuilder().append(left).append(right).append(middle).append(next).append(suffix)
}

/**
 * Appends the view's y as a Float, for example 12.0, and returns the builder's whole text.
 */
fun appendViewInfo(view: RecyclerView, builder: StringBuilder): String {
    builder.append(view.y)
    return builder.toString()
}

fun buildWithDecoder(left: String?, right: KirinDecoder?, suffix: String?): StringBuilder {
    return StringBuilder().append(left).append(right).append(suffix)
}

fun buildWithEncoder(left: String?, right: KirinEncoder?, suffix: String?): StringBuilder {
    return StringBuilder().append(left).append(right).append(suffix)
}

fun concatIntString(left: String?, right: Int, suffix: String?): String = left + right + suffix

fun appendClassName(value: Class<*>, builder: StringBuilder): String {
    builder.append(value.getName())
    return builder.toString()
}

/**
 * Ints are written in decimal, so "a", 1, "b", 2 gives "a1b2".
 */
fun concatIntStringInt(left: String?, right: Int, middle: String?, next: Int): String {
    return left + right + middle + next
}

fun concatLong(left: String?, right: Long): String = left + right

fun concatInt(left: String?, right: Int): String = left + right
