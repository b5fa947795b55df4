/*
 * Paper-craft building blocks for the journal screens: hand-cut stickers, washi tape, sticky
 * notes, tappable note rows, tags and toolbar buttons. One outline, stickerEdge, is shared by
 * StickerAction and Sticker (and through it MoshoSticker) and is exposed as MoshoShape. WashiTape
 * decorates MarketPrintAction and two of the StickyNote papers, and NoteArrow ends both
 * MarketPrintAction and each NoteAction row. The components keep no state; each draws from its
 * arguments and fixed colors, and taps go straight to the caller's onClick.
 */
package cn.sylatro.app.feature

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.sylatro.app.R

// Slightly irregular outline, like a hand-cut paper sticker.
private val stickerEdge = GenericShape { size, _ ->
    moveTo(size.width * 0.025f, size.height * 0.09f)
    // Every point is a fraction of the bounds, so the outline scales to any size: on a 100 by 40
    // box the start is (2.5, 3.6). Top and bottom points stay between 3% and 98% of the height, so
    // the edge never reaches the top or bottom of the box.
    lineTo(size.width * 0.28f, size.height * 0.05f)
    lineTo(size.width * 0.45f, size.height * 0.08f)
    lineTo(size.width * 0.7f, size.height * 0.03f)
    lineTo(size.width * 0.96f, size.height * 0.08f)
    // Only the right side (at 31% and 72% height) and the left side (at 64%) touch the box edges;
    // the other points sit slightly inside for the ragged look.
    lineTo(size.width, size.height * 0.31f)
    lineTo(size.width * 0.98f, size.height * 0.55f)
    lineTo(size.width, size.height * 0.72f)
    lineTo(size.width * 0.95f, size.height * 0.94f)
    lineTo(size.width * 0.68f, size.height * 0.96f)
    lineTo(size.width * 0.45f, size.height * 0.93f)
    lineTo(size.width * 0.24f, size.height * 0.98f)
    lineTo(size.width * 0.02f, size.height * 0.93f)
    lineTo(0f, size.height * 0.64f)
    lineTo(size.width * 0.02f, size.height * 0.44f)
    close()
}

/** The hand-cut sticker outline, for covers and chips that should match the stickers. */
val MoshoShape: Shape = stickerEdge

/**
 * A tilted brown sticker button with a plus icon, a label and a folded corner.
 */
@Composable
fun StickerAction(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The outer Box carries the click and the 48dp minimum height; rotate only changes drawing,
    // not layout, so the touch area stays the unrotated box.
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Order matters: the cream background is drawn first, the 3dp padding insets the brown
        // gradient, and the cream shows as a 3dp rim around it.
        Row(
            modifier = Modifier
                .rotate(-2f)
                .shadow(2.dp, stickerEdge)
                .background(Color(0xFFFFF5DD), stickerEdge)
                .padding(3.dp)
                .background(
                    Brush.verticalGradient(listOf(Color(0xFF994E35), Color(0xFF84402D))),
                    stickerEdge
                )
                .padding(horizontal = 11.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // No description because the label beside it already names the action.
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color(0xFFFFF7E4)
            )
            Text(
                label,
                color = Color(0xFFFFF7E4),
                style = MaterialTheme.typography.labelLarge
            )
        }
        // Drawn after the Row, so it sits on top, unrotated, pulled 5dp left and 6dp up into the
        // bottom-right corner.
        Canvas(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .offset(x = (-5).dp, y = (-6).dp)
                .size(7.dp)
        ) {
            // In the 7dp square this is a triangle from bottom-left to top-right to (0.8w, 0.86h),
            // a lifted corner.
            val fold = Path().apply {
                moveTo(0f, size.height)
                lineTo(size.width, 0f)
                lineTo(size.width * 0.8f, size.height * 0.86f)
                close()
            }
            drawPath(
                fold,
                Brush.linearGradient(
                    listOf(Color(0xFFF9E7BA), Color(0xFFAE8963))
                )
            )
        }
    }
}

/**
 * A Spacer has no size of its own, so the caller's modifier must set it.
 */
@Composable
private fun WashiTape(modifier: Modifier) {
    Spacer(
        modifier
            .background(Color(0xC9DBBF85))
            .drawBehind {
                // Diagonal stripes across the tape
                val stripe = 4.dp.toPx()
                // Each pass draws one slanted line from the bottom at x to the top 4dp further
                // right, then steps 4dp; on a 28dp wide strip that gives lines at 0, 4, …, 24dp,
                // seven in all, and the coerce keeps a last partial stripe inside the width.
                var x = 0f
                while (x < size.width) {
                    drawLine(
                        Color(0x44FFF3CF),
                        Offset(x, size.height),
                        Offset((x + stripe).coerceAtMost(size.width), 0f),
                        strokeWidth = 1.dp.toPx()
                    )
                    x += stripe
                }
            }
    )
}

/**
 * A cream printed card with a picture, a fixed label and an arrow, held on by tape.
 */
@Composable
fun MarketPrintAction(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Padding comes before clickable, so the 4dp vertical margin is not part of the tap target.
    Box(
        modifier = modifier
            .padding(vertical = 4.dp)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        // Small 2dp corners keep the card almost square.
        val shape = RoundedCornerShape(2.dp)
        Row(
            modifier = Modifier
                .rotate(-1.3f)
                .shadow(2.dp, shape)
                .background(Color(0xFFFFF9E9), shape)
                .border(1.dp, Color(0xFFC6B799), shape)
                .padding(start = 5.dp, top = 5.dp, end = 12.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Crop fills the fixed 55 by 44dp frame whatever the drawable's proportions.
            Image(
                painter = painterResource(R.drawable.journal_market),
                contentDescription = null,
                modifier = Modifier.size(55.dp, 44.dp),
                contentScale = ContentScale.Crop
            )
            // The label is fixed here rather than passed in.
            Text(
                "从菜谱添加",
                color = journalInk,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif
            )
            NoteArrow()
        }
        // Placed after the Row so the tape draws over the card's top-left corner.
        WashiTape(
            Modifier
                .align(Alignment.TopStart)
                .offset(x = (-2).dp)
                .rotate(-16f)
                .size(28.dp, 9.dp)
        )
    }
}

/**
 * A note whose paper picks both its tint and the fastener drawn over it; the caller's content
 * follows the title in the same column.
 */
@Composable
fun StickyNote(
    title: String,
    paper: NotePaper,
    content: @Composable ColumnScope.() -> Unit
) {
    // The bottom-end corner is rounder than the others, unlike the 1 to 2dp corners elsewhere.
    val shape = RoundedCornerShape(topStart = 2.dp, topEnd = 1.dp, bottomEnd = 7.dp, bottomStart = 1.dp)
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // The gradient fades from the full tint to 91% alpha toward the bottom.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(3.dp, shape)
                .background(
                    Brush.verticalGradient(listOf(paper.tint, paper.tint.copy(alpha = 0.91f))),
                    shape
                )
                .padding(horizontal = 15.dp, vertical = 13.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                title,
                color = Color(0xFF413520),
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif,
                style = MaterialTheme.typography.titleLarge
            )
            content()
        }
        // Each paper gets its own fastener: Wheat and Rose get tape at opposite corners and tilts,
        // Apricot a narrow outline and Sage a shaded dot.
        when (paper) {
            NotePaper.Wheat -> WashiTape(
                Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = (-14).dp, y = (-3).dp)
                    .rotate(7f)
                    .size(42.dp, 12.dp)
            )

            NotePaper.Rose -> WashiTape(
                Modifier
                    .align(Alignment.TopStart)
                    .offset(x = 14.dp, y = (-5).dp)
                    .rotate(-7f)
                    .size(39.dp, 11.dp)
            )

            // Size is set before rotate, so the 9 by 23dp slot is laid out upright and only the
            // drawing turns 9 degrees.
            NotePaper.Apricot -> Canvas(
                Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = (-14).dp, y = (-3).dp)
                    .size(9.dp, 23.dp)
                    .rotate(9f)
            ) {
                // The rectangle is inset 1px on every side, shrinking by 2px in each direction,
                // and half the width as corner radius makes both ends fully round.
                drawRoundRect(
                    color = Color(0xFF998865),
                    topLeft = Offset(1f, 1f),
                    size = Size(size.width - 2f, size.height - 2f),
                    cornerRadius = CornerRadius(size.width / 2f),
                    style = Stroke(1.6.dp.toPx())
                )
            }

            // Padding instead of an offset keeps the dot 10dp inside the note's top-end corner.
            NotePaper.Sage -> Canvas(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(10.dp)
                    .size(9.dp)
            ) {
                // The gradient centre sits up-left at (0.35w, 0.3h) and runs light to dark, so the
                // dot looks domed.
                drawCircle(
                    Brush.radialGradient(
                        listOf(Color(0xFFF2DFAC), Color(0xFFB49C64), Color(0xFF766342)),
                        center = Offset(size.width * 0.35f, size.height * 0.3f),
                        radius = size.width * 0.7f
                    )
                )
            }
        }
    }
}

/**
 * A right-pointing chevron: two lines meeting at (0.7w, 0.5h).
 */
@Composable
private fun NoteArrow() {
    Canvas(Modifier.size(12.dp)) {
        val stroke = 1.4.dp.toPx()
        drawLine(journalInk, Offset(size.width * 0.35f, size.height * 0.15f), Offset(size.width * 0.7f, size.height * 0.5f), stroke)
        drawLine(journalInk, Offset(size.width * 0.7f, size.height * 0.5f), Offset(size.width * 0.35f, size.height * 0.85f), stroke)
    }
}

/**
 * Emits a divider and then a row into the caller's layout, so stacked actions are separated by
 * lines.
 */
@Composable
fun NoteAction(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    HorizontalDivider(color = Color(0x66867551))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 46.dp)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight makes the label take the spare width, pushing the arrow to the end; when disabled
        // the click is off and the text drops to half alpha.
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = journalInk.copy(alpha = if (enabled) 1f else 0.5f),
            style = MaterialTheme.typography.labelLarge
        )
        NoteArrow()
    }
}

/** A tick for the chosen entry; an unchecked entry keeps the same width, blank. */
@Composable
fun Mark(checked: Boolean) {
    // The empty string with a fixed 18dp width keeps unchecked rows aligned with checked ones.
    Text(if (checked) "✓" else "", Modifier.width(18.dp), color = journalLeaf, fontWeight = FontWeight.Bold)
}

/** A flat cream paper sticker behind its content. */
@Composable
fun Sticker(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // No padding is added; content sits directly on the shape unless the caller pads it.
    Box(
        modifier.shadow(1.dp, stickerEdge).background(Color(0xFFFFF5DD), stickerEdge),
        contentAlignment = Alignment.CenterStart,
    ) { content() }
}

/** A sticker stuck on at a slight angle, tilt in degrees. */
@Composable
fun MoshoSticker(modifier: Modifier = Modifier, tilt: Float = 0f, content: @Composable () -> Unit) {
    // The 3dp padding comes before rotate, so it stays an upright margin while the sticker's
    // shadow and background, added later in the chain, are drawn tilted.
    Sticker(modifier.padding(vertical = 3.dp).rotate(tilt), content)
}

/** A round-ended outline label, as for a tag. */
@Composable
fun Gasket(content: @Composable () -> Unit) {
    // CircleShape on a wider-than-tall box gives a pill with round ends.
    Box(
        Modifier.border(1.dp, journalInk.copy(alpha = 0.4f), CircleShape).padding(horizontal = 10.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center,
    ) { content() }
}

@Composable
fun SectionLabel(text: String) {
    Text(
        text,
        Modifier.padding(vertical = 4.dp),
        color = journalInk,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Serif,
        style = MaterialTheme.typography.titleMedium
    )
}

/** A dropdown menu on journal paper. */
@Composable
fun StickerDropdown(expanded: Boolean, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Only the container color changes; expansion and dismissal stay with the caller.
    DropdownMenu(expanded, onDismiss, containerColor = JournalPaper, content = content)
}

/** A small inked toolbar button; without its label it shows a plus, described by description. */
@Composable
fun StickerToolbarAction(label: String, description: String, onClick: () -> Unit, color: Color, showLabel: Boolean) {
    // The description sits on the button itself, so it is read the same whether the label or the
    // icon is shown; the icon carries no description of its own.
    TextButton(onClick, Modifier.semantics { contentDescription = description }) {
        if (showLabel) Text(label, color = color, style = MaterialTheme.typography.labelLarge)
        else Icon(Icons.Default.Add, null, Modifier.size(18.dp), tint = color)
    }
}
