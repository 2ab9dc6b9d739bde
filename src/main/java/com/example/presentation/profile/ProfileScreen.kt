package com.example.presentation.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.core.utils.tr
import com.example.domain.model.ContributorProfile
import com.example.domain.model.TaskLevelProgress
import com.example.domain.model.User
import com.example.presentation.legal.LegalPage
import com.example.ui.theme.PaperBorder
import com.example.ui.theme.PaperSurface

/**
 * The contributor's own page: who they are, their level, and the way to the profile form,
 * support, the legal pages, sign-out and the account deletion request (asked for twice, since it
 * freezes the account).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    user: User,
    profile: ContributorProfile,
    progress: TaskLevelProgress,
    onEditProfile: () -> Unit,
    onSupport: () -> Unit,
    onOpenLegalPage: (LegalPage) -> Unit,
    onSignOut: () -> Unit,
    onDeleteAccount: () -> Unit,
) {
    var confirmDeletion by remember { mutableStateOf(false) }
    Scaffold(topBar = { TopAppBar(title = { Text(tr("الملف الشخصي", "Profil"), fontWeight = FontWeight.Bold) }) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Card(
                modifier = Modifier.fillMaxWidth().testTag("profile_summary"),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = PaperSurface),
                border = BorderStroke(1.dp, PaperBorder),
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The profile row's name wins; the account's is shown until the form is saved.
                    Text(profile.fullName.ifBlank { user.fullName }, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    profile.phone.ifBlank { user.phone }.takeIf { it.isNotBlank() }?.let { Text(it) }
                    if (profile.currentWilaya.isNotBlank()) Text(profile.currentWilaya)
                    Text(tr("المستوى ${progress.level}", "Niveau ${progress.level}"), fontWeight = FontWeight.SemiBold)
                    LinearProgressIndicator(progress = { progress.progress }, modifier = Modifier.fillMaxWidth())
                    if (user.activityFrozen) {
                        Text(
                            tr("نشاط الحساب مجمّد في انتظار معالجة طلب الحذف. تابع الرد من الدعم.", "L’activité du compte est gelée en attendant le traitement de la demande de suppression. Suivez la réponse dans Assistance."),
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.testTag("profile_frozen_notice")
                        )
                    }
                }
            }
            ProfileAction(tr("تعديل الملف الشخصي", "Modifier le profil"), "profile_edit_button", onEditProfile)
            ProfileAction(tr("الدعم", "Assistance"), "profile_support_button", onSupport)
            ProfileAction(tr("سياسة الخصوصية", "Politique de confidentialité"), "profile_privacy_link") { onOpenLegalPage(LegalPage.PRIVACY) }
            ProfileAction(tr("شروط الاستخدام", "Conditions d’utilisation"), "profile_terms_link") { onOpenLegalPage(LegalPage.TERMS) }
            ProfileAction(tr("حول التطبيق", "À propos"), "profile_about_link") { onOpenLegalPage(LegalPage.ABOUT) }
            ProfileAction(tr("تسجيل الخروج", "Se déconnecter"), "profile_sign_out_button", onSignOut)
            ProfileAction(tr("طلب حذف الحساب", "Demander la suppression du compte"), "profile_delete_account_button") { confirmDeletion = true }
        }
    }
    if (confirmDeletion) {
        AlertDialog(
            onDismissRequest = { confirmDeletion = false },
            title = { Text(tr("حذف الحساب؟", "Supprimer le compte ?")) },
            text = { Text(tr("سيُجمَّد نشاط حسابك وتُفتح تذكرة لدى الدعم لمعالجة الحذف.", "L’activité de votre compte sera gelée et un ticket sera ouvert auprès de l’assistance pour traiter la suppression.")) },
            confirmButton = {
                TextButton(
                    onClick = { confirmDeletion = false; onDeleteAccount() },
                    modifier = Modifier.testTag("profile_delete_confirm")
                ) { Text(tr("تأكيد", "Confirmer"), color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { confirmDeletion = false }) { Text(tr("إلغاء", "Annuler")) } }
        )
    }
}

@Composable
private fun ProfileAction(label: String, tag: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth().testTag(tag), shape = RoundedCornerShape(14.dp)) {
        Text(label)
    }
}
