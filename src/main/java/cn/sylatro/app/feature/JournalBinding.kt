/*
 * Draws a leather-bound journal frame in Compose and the tab bar that switches its sheets.
 * JournalBook loads a paper bitmap and a leather bitmap, turns the paper into an opaque tile with
 * paperTile, and publishes that tile through LocalSheetTexture. Any descendant can then call
 * journalPaper to paint the same paper, while texture does the tiled painting for both materials.
 * The frame is layered as leather, then the stitched seam, a header with RiceSprig, a stack of
 * page edges, the clipped content, and BindingRings on top. JournalTabs reads a JournalSheets
 * object's tabPosition and selected, moves a highlight to match, and reports clicks through
 * select.
 */
package cn.sylatro.app.feature

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import cn.sylatro.app.R
import kotlin.math.roundToInt

/**
 * Colour of the dashed thread line drawn by seam.
 */
private val thread = Color(0xFFE8C68E)
val journalInk = Color(0xFF412A1B)
val journalLeaf = Color(0xFF47563D)
val JournalPaper = Color(0xFFF6EDD8)

private val pageShape = RoundedCornerShape(4.dp, 8.dp, 8.dp, 4.dp)
/**
 * Stays null outside JournalBook's provider, so journalPaper there falls back to a flat colour
 * instead of a bitmap.
 */
private val LocalSheetTexture = staticCompositionLocalOf<Bitmap?> { null }

/**
 * Paints a mirrored bitmap tile behind the content, plus an edge-shading gradient; with a null
 * bitmap it paints only the flat fallback colour under the same shading. The leather flag picks
 * tile size, tint, fallback colour and gradient.
 */
private fun Modifier.texture(bitmap: Bitmap?, leather: Boolean = false): Modifier = drawWithCache {
    val fallback = if (leather) Color(0xFFB28255) else JournalPaper
    // FILTER_BITMAP_FLAG smooths the scaled tile; the paint and its shader are built in the cache
    // block and reused across draws until the cache is rebuilt.
    val imagePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    if (bitmap != null) {
        // Tile width on screen in pixels; for example 290dp at density 2 is 580px.
        val tilePx = if (leather) 260.dp.toPx() else 290.dp.toPx()
        // MIRROR tiling flips alternate tiles so their edges meet without a visible seam.
        val shader = BitmapShader(bitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR)
        shader.setLocalMatrix(Matrix().apply {
            // Scales the bitmap so one tile is tilePx wide, so a 1160px-wide bitmap drawn at 580px
            // gets scale 0.5. The same factor goes on both axes to keep the aspect ratio.
            val scale = tilePx / bitmap.width
            setScale(scale, scale)
        })
        imagePaint.shader = shader
        if (leather) {
            // Desaturate the texture and tint it brown.
            imagePaint.colorFilter = ColorMatrixColorFilter(floatArrayOf(
                0.20f, 0.53f, 0.07f, 0f, 143f,
                0.20f, 0.53f, 0.07f, 0f, 95f,
                0.20f, 0.53f, 0.07f, 0f, 50f,
                0f, 0f, 0f, 1f, 0f,
            ))
        }
    }
    // Edge shading across the width.
    val shade = if (leather) {
        // Gradient stops are fractions of the drawn width: leather darkens its left 6.5%, with a
        // light band near 2.5%, and its right 6%.
        Brush.horizontalGradient(
            0f to Color(0x5560442E),
            0.025f to Color(0x22F8D6A2),
            0.043f to Color(0x44513C29),
            0.065f to Color.Transparent,
            0.94f to Color.Transparent,
            1f to Color(0x505C3C26),
        )
    } else {
        // Paper is shaded over its left 4.5% and, more faintly, its right 5%.
        Brush.horizontalGradient(
            0f to Color(0x3387673F),
            0.045f to Color.Transparent,
            0.95f to Color.Transparent,
            1f to Color(0x1887673F),
        )
    }
    onDrawBehind {
        // Draws through the native canvas because imagePaint is an android.graphics.Paint carrying
        // the BitmapShader and colour filter, which DrawScope's drawRect does not accept.
        if (bitmap == null) drawRect(fallback) else drawContext.canvas.nativeCanvas.drawRect(0f, 0f, size.width, size.height, imagePaint)
        // Shading is drawn after the base so it darkens both the bitmap and the fallback.
        drawRect(shade)
    }
}

// Blends the source image faintly over a solid paper colour into an opaque tile.
private fun paperTile(source: Bitmap): Bitmap {
    // Hardware bitmaps cannot be drawn by a software Canvas, so such a source is first copied to
    // ARGB_8888; other configs are drawn directly.
    val src = if (source.config == Bitmap.Config.HARDWARE) source.copy(Bitmap.Config.ARGB_8888, false) else source
    val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(out)
    canvas.drawColor(JournalPaper.toArgb())
    // Alpha 160 of 255 lets the image show at about 63% over the solid fill.
    val paint = Paint().apply { alpha = 160 }
    // A null source rect draws the whole image into an output of the same size, so nothing is
    // scaled.
    canvas.drawBitmap(src, null, Rect(0, 0, out.width, out.height), paint)
    // Every pixel was covered by the opaque fill, so the tile is marked opaque.
    out.setHasAlpha(false)
    return out
}

/**
 * Reads the tile provided by JournalBook, so it gets the paper image only when called inside
 * JournalBook.
 */
@Composable
fun Modifier.journalPaper(): Modifier = texture(LocalSheetTexture.current)

// Dashed stitching drawn inset from the edges, with a darker shadow line below it.
private fun Modifier.seam(): Modifier = drawWithCache {
    // Stitches sit 4dp in from every edge.
    val inset = 4.dp.toPx()
    val radius = CornerRadius(7.dp.toPx())
    val stitch = Stroke(
        width = 1.dp.toPx(),
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 2.dp.toPx())),
    )
    onDrawBehind {
        // Shrinks by twice the inset; coerceAtLeast keeps the size non-negative when the layout is
        // under 8dp.
        val sheetSize = Size(
            (size.width - inset * 2).coerceAtLeast(0f),
            (size.height - inset * 2).coerceAtLeast(0f),
        )
        // The shadow line goes first and 1dp lower, so the thread-coloured dashes drawn next
        // overlap it and leave a dark edge below.
        drawRoundRect(Color(0xFF39241B), Offset(inset, inset + 1.dp.toPx()), sheetSize, radius, stitch)
        drawRoundRect(thread, Offset(inset, inset), sheetSize, radius, stitch)
    }
}

// A single rice grain from (x, y) in direction (dx, dy), with a short awn at its tip.
private fun DrawScope.grain(scale: Float, x: Float, y: Float, dx: Float, dy: Float) {
    // The shape runs from base (x, y) to tip (x + dx, y + dy) in a 40-unit design space. The two
    // curves bend to opposite sides because their control points are offset along (-dy, dx) and
    // (dy, -dx) by 0.31 of the direction. The first control sits 65% and the second 48% along the
    // grain, which makes it lopsided.
    val grain = Path().apply {
        moveTo(x * scale, y * scale)
        quadraticTo((x + dx * 0.65f - dy * 0.31f) * scale, (y + dy * 0.65f + dx * 0.31f) * scale, (x + dx) * scale, (y + dy) * scale)
        quadraticTo((x + dx * 0.48f + dy * 0.31f) * scale, (y + dy * 0.48f - dx * 0.31f) * scale, x * scale, y * scale)
        close()
    }
    drawPath(grain, Color(0xFF704828))
    // The awn continues past the tip in the same direction, for 22% of the grain's length.
    drawLine(
        color = journalInk,
        start = Offset((x + dx) * scale, (y + dy) * scale),
        end = Offset((x + dx * 1.22f) * scale, (y + dy * 1.22f) * scale),
        strokeWidth = 0.65f * scale,
    )
}

@Composable
private fun RiceSprig() {
    Canvas(Modifier.size(36.dp, 34.dp)) {
        // The drawing uses a 40-unit square scaled to the shorter side; in a 36 by 34dp canvas at
        // density 2 that side is 68px, so scale is 1.7.
        val scale = size.minDimension / 40f
        drawPath(
            path = Path().apply {
                // The stem curves from the lower left to the top right, and the grains below sit
                // along it, each at its own angle.
                moveTo(6f * scale, 37f * scale)
                cubicTo(15f * scale, 29f * scale, 18f * scale, 6f * scale, 34f * scale, 6f * scale)
            },
            color = journalInk,
            style = Stroke(1.4f * scale, cap = StrokeCap.Round),
        )
        grain(scale, 12f, 29f, -5f, -10f)
        grain(scale, 15f, 24f, 9f, -3f)
        grain(scale, 17f, 19f, -3f, -10f)
        grain(scale, 20f, 15f, 9f, -1f)
        grain(scale, 23f, 12f, 0f, -9f)
        grain(scale, 27f, 9f, 8f, 3f)
        grain(scale, 31f, 7f, 7f, 0f)
    }
}

@Composable
fun JournalBook(content: @Composable () -> Unit) {
    // Only the paper goes through paperTile; the leather image is used as loaded.
    val sourceBitmap = ImageBitmap.imageResource(R.drawable.journal_paper).asAndroidBitmap()
    // Keyed on the source bitmap, so the tile is built once and rebuilt only if a different bitmap
    // instance arrives.
    val tile = remember(sourceBitmap) { paperTile(sourceBitmap) }
    val leather = ImageBitmap.imageResource(R.drawable.journal_leather).asAndroidBitmap()
    CompositionLocalProvider(LocalSheetTexture provides tile) {
        // Leather is painted before the inset paddings, so it fills the area behind the system
        // bars and keyboard while the book stays inside them.
        Box(Modifier.fillMaxSize().texture(leather, true).windowInsetsPadding(WindowInsets.safeDrawing).imePadding()) {
            // seam comes before padding, so the stitches follow the column's full bounds rather
            // than the padded area.
            Column(Modifier.fillMaxSize().seam().padding(start = 11.dp, top = 5.dp, end = 11.dp, bottom = 11.dp)) {
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 45.dp).padding(start = 7.dp, top = 2.dp, bottom = 3.dp),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RiceSprig()
                    Text(
                        "Cove Recipe",
                        color = journalInk,
                        style = MaterialTheme.typography.headlineSmall,
                        fontStyle = FontStyle.Italic,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Serif,
                    )
                }
                // weight gives the book all the height left after the header.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // Stacked page edges behind the top sheet.
                    Box(Modifier.matchParentSize().graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }) {
                        // The three page colours are drawn in order, so later ones sit on top.
                        // Each higher index adds 2dp of end padding and 1dp of bottom padding and
                        // takes 1dp off the top, so each edge peeks out in a different place.
                        listOf(0xFFB29872, 0xFFE5D4B1, 0xFFC3AA83).forEachIndexed { index, color ->
                            Box(
                                Modifier
                                    .matchParentSize()
                                    .padding(start = 4.dp, end = (index * 2).dp, top = (4 - index).dp, bottom = index.dp)
                                    .clip(pageShape)
                                    .background(Color(color)),
                            )
                        }
                        // The top sheet uses the same end 7dp and bottom 3dp padding as the
                        // content box, so content lands exactly on the paper.
                        Spacer(
                            Modifier
                                .matchParentSize()
                                .padding(end = 7.dp, bottom = 3.dp)
                                .clip(pageShape)
                                .journalPaper(),
                        )
                    }
                    // Clipping keeps content inside the sheet's rounded corners.
                    Box(Modifier.matchParentSize().padding(end = 7.dp, bottom = 3.dp).clip(pageShape)) {
                        content()
                    }
                    // Drawn last so the rings overlap the sheet; the negative offset pulls them
                    // 6dp left over the page edge, and CenterStart centres the 85%-height strip
                    // vertically.
                    BindingRings(Modifier.align(Alignment.CenterStart).offset(x = (-6).dp).width(14.dp).fillMaxHeight(0.85f))
                }
            }
        }
    }
}

@Composable
private fun BindingRings(modifier: Modifier) {
    Canvas(modifier) {
        // Each ring is a 4dp-tall bar.
        val ringHeight = 4.dp.toPx()
        // Rings sit at 12%, 50% and 88% of the strip height; centerY is the top edge of each bar.
        listOf(0.12f, 0.50f, 0.88f).forEach { fraction ->
            val centerY = size.height * fraction
            val ringX = size.width - 2.dp.toPx()
            // The circle has radius 3.3dp and is centred on the bar's middle, 2dp in from its
            // right end, so it shows past the bar above, below and slightly to the right.
            drawCircle(Color(0xFF715838), 3.3f.dp.toPx(), Offset(ringX, centerY + ringHeight / 2))
            drawRoundRect(
                brush = Brush.verticalGradient(
                    listOf(Color(0xFF725B3A), Color(0xFFEFDBAC), Color(0xFFBFA575), Color(0xFF796341)),
                    startY = centerY,
                    endY = centerY + ringHeight,
                ),
                topLeft = Offset(0f, centerY),
                size = Size(size.width, ringHeight),
                cornerRadius = CornerRadius(ringHeight / 2),
            )
        }
    }
}

@Composable
fun JournalTabs(sheets: JournalSheets) {
    val tabs = listOf(
        "\u83dc\u8c31" to "recipes",
        "\u8d2d\u7269\u6e05\u5355" to "shopping",
        "\u8bbe\u7f6e" to "settings",
    )
    val pointerShape = RoundedCornerShape(5.dp, 6.dp, 3.dp, 3.dp)
    // Rounded so label colours switch at the halfway point of a slide; derivedStateOf recomposes
    // only when the rounded index changes, not on every tabPosition change.
    val selected by remember(sheets) { derivedStateOf { sheets.tabPosition.roundToInt() } }
    Box(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 3.dp)) {
        // Highlight that slides under the tabs following the sheet position.
        BoxWithConstraints(Modifier.matchParentSize()) {
            // The Row splits its width into three equal tabs with two 4dp gaps, so each tab is
            // (width - 8dp) / 3; at 308dp that is 100dp.
            val tabWidth = (maxWidth - 8.dp) / 3
            // In right-to-left layout the Row places the first tab on the right, so the highlight
            // moves the other way.
            val direction = if (LocalLayoutDirection.current == LayoutDirection.Ltr) 1 else -1
            Spacer(
                Modifier
                    .graphicsLayer { translationX = (tabWidth + 4.dp).toPx() * sheets.tabPosition * direction }
                    .width(tabWidth)
                    .fillMaxHeight()
                    .background(Color(0xFF805538), pointerShape)
                    .border(1.dp, Color(0xFF9A7251), pointerShape)
                    .testTag("tabHighlight"),
            )
        }
        Row(
            Modifier.fillMaxWidth().selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            tabs.forEachIndexed { index, (title, id) ->
                val color = Color(if (index == selected) 0xFFFFF4DF else 0xFF66583E)
                Row(
                    Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .testTag("nav-$id")
                        .clip(pointerShape)
                        .selectable(
                            selected = index == sheets.selected,
                            role = Role.Tab,
                            onClick = { sheets.select(index) },
                        ),
                    horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The third tab shows the settings icon, the first gets TabGlyph's book and
                    // the second its basket.
                    if (index == 2) Icon(Icons.Outlined.Settings, null, Modifier.size(16.dp), color)
                    else TabGlyph(index == 0, color)
                    Text(title, color = color, style = MaterialTheme.typography.labelLarge)
                }
            }
        }
    }
}

// Draws an open book when book is true, otherwise a basket.
@Composable
private fun TabGlyph(book: Boolean, color: Color) {
    Canvas(Modifier.size(16.dp)) {
        // Shapes are laid out on a 16-unit grid scaled to the canvas width.
        val unit = size.width / 16f
        val style = Stroke(1.35f * unit, cap = StrokeCap.Round, join = StrokeJoin.Round)
        if (book) {
            // Two pages meet at x = 8, their top and bottom edges dipping toward the spine; the
            // line drawn after marks the spine.
            drawPath(Path().apply {
                moveTo(1f * unit, 3f * unit)
                quadraticTo(4f * unit, 2f * unit, 8f * unit, 4f * unit)
                quadraticTo(12f * unit, 2f * unit, 15f * unit, 3f * unit)
                lineTo(15f * unit, 13f * unit)
                quadraticTo(11f * unit, 12f * unit, 8f * unit, 14f * unit)
                quadraticTo(5f * unit, 12f * unit, 1f * unit, 13f * unit)
                close()
            }, color, style = style)
            drawLine(color, Offset(8f * unit, 4f * unit), Offset(8f * unit, 14f * unit), style.width)
        } else {
            // The basket body is 12 by 9 units. The handle is the top half of a 6 by 8 oval whose
            // centre line sits at y = 5, so its ends meet the body's top edge.
            drawRoundRect(color, Offset(2f * unit, 5f * unit), Size(12f * unit, 9f * unit), CornerRadius(unit), style = style)
            drawArc(color, 180f, 180f, false, Offset(5f * unit, 1f * unit), Size(6f * unit, 8f * unit), style = style)
        }
    }
}
