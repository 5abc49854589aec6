/*
 * Building blocks for inset cards: a bordered, rounded container and an icon-plus-title header
 * meant for use inside it. IconTitleRow emits three sibling nodes with no layout of its own, so
 * the caller's scope arranges them. Inside InsetCard's Column they stack with 8.dp gaps.
 */
package app.profiles

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.IconDef
import ge.devtool.app.ui.chrome.InsetCards

// Upper bound for the inset card width.
private val MaxWidth = 560.dp

@Composable
fun IconTitleRow(def: IconDef, title: String, subtitle: String) {
    // A fixed 44.dp tile. clip comes before background so the fill takes the 10.dp rounded shape
    // rather than a square.
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(ConductorChromeTokens.accentBg),
        contentAlignment = Alignment.Center,
    ) {
        Icon(def = def, size = 18.dp, tint = ConductorChromeTokens.indigo)
    }
    // Title and subtitle are each held to one line and ellipsized, so long text never makes the
    // card taller.
    Text(
        title,
        color = ConductorChromeTokens.text,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
    Text(
        subtitle,
        color = ConductorChromeTokens.textDim,
        fontSize = 12.5.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
fun InsetCard(content: @Composable ColumnScope.() -> Unit) {
    // The same shape feeds both clip and border, so the outline follows the clipped fill exactly.
    val shape = RoundedCornerShape(InsetCards.cornerRadius())
    // Modifier order matters here. widthIn caps the width before fillMaxWidth, so an 800.dp parent
    // gives a 560.dp card while a 300.dp parent gives 300.dp. Padding comes last, so the 18.dp
    // sits inside the border.
    Column(
        modifier = Modifier
            .widthIn(max = MaxWidth)
            .fillMaxWidth()
            .clip(shape)
            .background(ConductorChromeTokens.bg2)
            .border(1.dp, ConductorChromeTokens.border, shape)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}
