/*
 * Displays a scrolling consent page. It has a heading, a statement of what the recordings are
 * collected for, and four bulleted points covering data use, what not to say, account deletion and
 * the legal texts being accepted, followed by one accept button. The screen holds no state and
 * saves nothing itself; tapping accept only calls onAccept.
 */
package com.example.presentation.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.core.utils.tr

/**
 * Shown once after sign-in, before the profile setup. Accepting records consent to the current
 * legal texts (privacy policy 1.5, terms 1.2); the caller saves it and moves on.
 */
@Composable
fun OnboardingConsentScreen(onAccept: () -> Unit) {
    // The whole column scrolls, so the button stays reachable when the text is taller than the
    // screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text(
            tr("الموافقة على المشاركة", "Consentement à la participation"),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
        Text(
            tr(
                "يجمع تدوين تسجيلات صوتية بالدارجة الجزائرية لتدريب أنظمة الذكاء الاصطناعي على فهم لهجاتنا.",
                "Tadwin collecte des enregistrements vocaux en darija algérienne pour entraîner des systèmes d’IA à comprendre nos parlers."
            ),
            style = MaterialTheme.typography.bodyLarge
        )
        // tr picks each point from an Arabic and a French text, and the bullet character is part
        // of each string rather than drawn separately. The version numbers are written into the
        // text, so changing them means editing both languages.
        listOf(
            tr(
                "• تُرسل تسجيلاتك وبياناتك الديموغرافية (السن، الجنس، الولاية) إلى خوادمنا وتُستعمل لتدريب النماذج وتقييمها.",
                "• Vos enregistrements et vos données démographiques (âge, sexe, wilaya) sont envoyés sur nos serveurs et servent à entraîner et évaluer des modèles."
            ),
            tr(
                "• لا تذكر في تسجيلاتك اسمك أو رقم هاتفك أو أي معلومة حساسة.",
                "• Ne prononcez ni votre nom, ni votre téléphone, ni aucune information sensible dans vos enregistrements."
            ),
            tr(
                "• يمكنك طلب حذف حسابك في أي وقت من صفحة الملف الشخصي.",
                "• Vous pouvez demander la suppression de votre compte à tout moment depuis la page Profil."
            ),
            tr(
                "• بالمتابعة، توافق على سياسة الخصوصية (الإصدار 1.5) وشروط الاستخدام (الإصدار 1.2).",
                "• En continuant, vous acceptez la politique de confidentialité (version 1.5) et les conditions d’utilisation (version 1.2)."
            )
        ).forEach { line ->
            Text(line, style = MaterialTheme.typography.bodyMedium)
        }
        // No checkbox or other step comes before this button, and each tap calls onAccept, so
        // repeated taps call it repeatedly.
        Button(
            onClick = onAccept,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .testTag("consent_accept_button"),
            shape = RoundedCornerShape(14.dp)
        ) {
            Text(tr("أوافق وأتابع", "J’accepte et je continue"), fontWeight = FontWeight.Bold)
        }
    }
}
