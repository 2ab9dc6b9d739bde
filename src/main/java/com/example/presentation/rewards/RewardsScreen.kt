/*
 * Shows rewards in one scrolling list: the points balance, then the gift catalogue, then the
 * user's gift requests. selectedItem is the only local state. Tapping a gift stores it, which
 * brings up the redeem dialog declared after the Scaffold. Sending calls onRedeemGift and then
 * clears the selection, and dismissing only clears it. Titles come from giftTitle and request
 * statuses from requestStatusLabel.
 */
package com.example.presentation.rewards

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.core.utils.AppLanguageManager
import com.example.core.utils.tr
import com.example.domain.model.GiftCatalogueItem
import com.example.domain.model.GiftRequest
import com.example.domain.model.RewardWallet
import com.example.ui.theme.PaperBorder
import com.example.ui.theme.PaperSurface
import com.example.ui.theme.StatusInfo
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary

/**
 * The wallet, the gift catalogue and the user's gift requests. Picking a gift opens a form for the
 * phone number or game id; [onRedeemGift] gets the gift id and that value. [entityId] is the
 * request a gift notification points at, drawn highlighted.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RewardsScreen(
    wallet: RewardWallet,
    catalogue: List<GiftCatalogueItem>,
    requests: List<GiftRequest>,
    onRedeemGift: (String, String) -> Unit,
    entityId: String? = null,
) {
    // Null means no dialog is open. The whole catalogue item is kept because the dialog reads its
    // id, title and deliveryType.
    var selectedItem by remember { mutableStateOf<GiftCatalogueItem?>(null) }

    Scaffold(
        topBar = { TopAppBar(title = { Text(tr("المكافآت", "Cadeaux"), fontWeight = FontWeight.Bold) }) }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The balance card is an unkeyed item, so it is keyed by position ahead of the keyed
            // catalogue and request items.
            item {
                RewardCard {
                    Text(tr("رصيد النقاط", "Solde de points"), color = TextMuted)
                    Text(
                        text = "${wallet.points}",
                        modifier = Modifier.testTag("rewards_points"),
                        color = TextPrimary,
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Bold
                    )
                    // Points held by requests that are not handled yet.
                    if (wallet.heldPoints > 0) {
                        // Shown only when heldPoints is above zero, so a wallet with nothing held
                        // shows just the balance.
                        Text(tr("محجوزة: ${wallet.heldPoints}", "Réservés : ${wallet.heldPoints}"), color = TextMuted)
                    }
                }
            }
            item { SectionTitle(tr("الهدايا المتاحة", "Cadeaux disponibles")) }
            // Catalogue and request items share one LazyColumn, so their ids must be unique across
            // both lists. A catalogue id equal to a request id makes LazyColumn throw, just as a
            // repeat within one list does.
            items(catalogue, key = { it.id }) { item ->
                RewardCard {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) gives the text column the width left after the button, so
                        // long titles wrap instead of pushing the button out.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(giftTitle(item), color = TextPrimary, fontWeight = FontWeight.Bold)
                            Text(tr("${item.pointsCost} نقطة", "${item.pointsCost} points"), color = TextMuted)
                        }
                        // The tap only records the item; the redeem call is made from the dialog.
                        Button(
                            onClick = { selectedItem = item },
                            modifier = Modifier.testTag("gift_request_${item.id}")
                        ) { Text(tr("طلب", "Demander")) }
                    }
                }
            }
            item { SectionTitle(tr("طلباتي", "Mes demandes")) }
            // An empty request list puts this notice in as an item; the items call below then adds
            // nothing.
            if (requests.isEmpty()) {
                item { Text(tr("لا توجد طلبات بعد.", "Aucune demande pour l’instant."), color = TextMuted) }
            }
            // The highlighted flag gives a thicker StatusInfo border to any card whose id equals
            // entityId.
            items(requests, key = { it.id }) { request ->
                RewardCard(highlighted = request.id == entityId) {
                    // A request whose gift left the catalogue shows its item id.
                    Text(
                        text = catalogue.firstOrNull { it.id == request.rewardItemId }?.let { giftTitle(it) } ?: request.rewardItemId,
                        color = TextPrimary,
                        fontWeight = FontWeight.Bold
                    )
                    // Delivery info and cost are joined with a middle dot; for example, "player42"
                    // and 50 give "player42 · 50".
                    Text("${request.deliveryInfo} · ${request.pointsCost}", color = TextMuted)
                    // The raw status string goes through requestStatusLabel, and unknown values
                    // are shown as they are.
                    Text(requestStatusLabel(request.status), color = StatusInfo)
                }
            }
        }
    }

    // The dialog is composed outside the Scaffold and exists only while selectedItem is non-null.
    // Clearing the selection removes it along with its text field. remember keyed by item.id also
    // resets the field to empty when a different gift is picked.
    selectedItem?.let { item ->
        var deliveryInfo by remember(item.id) { mutableStateOf("") }
        // The label shows a player-id prompt only when deliveryType is exactly "game_id". Any
        // other value, unknown ones included, gets the phone prompt. The confirm button is
        // disabled while the text is blank, and the sent value is trimmed, so "  abc " is sent as
        // "abc". The selection is cleared only after onRedeemGift returns.
        AlertDialog(
            onDismissRequest = { selectedItem = null },
            title = { Text(giftTitle(item)) },
            text = {
                OutlinedTextField(
                    value = deliveryInfo,
                    onValueChange = { deliveryInfo = it },
                    modifier = Modifier.testTag("gift_delivery_info"),
                    label = {
                        Text(
                            if (item.deliveryType == "game_id") tr("معرّف اللاعب", "Identifiant de joueur")
                            else tr("رقم الهاتف", "Numéro de téléphone")
                        )
                    },
                    singleLine = true
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        onRedeemGift(item.id, deliveryInfo.trim())
                        selectedItem = null
                    },
                    enabled = deliveryInfo.isNotBlank(),
                    modifier = Modifier.testTag("gift_request_send")
                ) { Text(tr("إرسال الطلب", "Envoyer la demande")) }
            },
            dismissButton = {
                TextButton(onClick = { selectedItem = null }) { Text(tr("إلغاء", "Annuler")) }
            }
        )
    }
}

/**
 * Shared card frame. A highlighted card gets a 2.dp StatusInfo border, and others get 1.dp
 * PaperBorder.
 */
@Composable
private fun RewardCard(highlighted: Boolean = false, content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = PaperSurface),
        border = BorderStroke(if (highlighted) 2.dp else 1.dp, if (highlighted) StatusInfo else PaperBorder)
    ) {
        // Content is placed in a Column, so several Texts passed in stack vertically.
        Column(modifier = Modifier.padding(16.dp)) { content() }
    }
}

@Composable
private fun SectionTitle(text: String) {
    // The heading style for both list sections.
    Text(text, color = TextPrimary, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}

/**
 * A plain function rather than a composable: it reads AppLanguageManager directly and returns the
 * French title when isFrench is true, and the Arabic title otherwise.
 */
private fun giftTitle(item: GiftCatalogueItem): String =
    if (AppLanguageManager.isFrench()) item.titleFr else item.titleAr

/**
 * Matching is exact and case-sensitive, and any other status string is returned unchanged.
 */
@Composable
private fun requestStatusLabel(status: String): String = when (status) {
    "pending" -> tr("قيد المعالجة", "En cours")
    "approved" -> tr("مقبول", "Acceptée")
    "rejected" -> tr("مرفوض", "Refusée")
    "delivered" -> tr("تم التسليم", "Livrée")
    else -> status
}
