/*
 * Shows one legal document, chosen by page, as a scrolling list of sections under a top bar with a
 * back button. legalSections supplies the heading and body pairs for the page, each passed through
 * tr, and LegalScreen lays them out as one list item per pair. The same list state drives both the
 * LazyColumn and the scrollbar modifier, so both follow one position. Leaving the screen is left
 * to onBack.
 */
package com.example.presentation.legal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.core.utils.tr
import com.example.ui.components.tadwinVerticalScrollbar
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary

/**
 * One legal document. Each section is a heading and its text; the versions named here are the
 * ones the consent screen records (privacy 1.5, terms 1.2, app 1.14.0).
 */
@Composable
fun LegalScreen(page: LegalPage, onBack: () -> Unit) {
    // The when covers every LegalPage, so a new page will not compile until it gets a title here
    // and sections in legalSections.
    val title = when (page) {
        LegalPage.PRIVACY -> tr("سياسة الخصوصية", "Politique de confidentialité")
        LegalPage.TERMS -> tr("شروط الاستخدام", "Conditions d’utilisation")
        LegalPage.ABOUT -> tr("حول تدوين", "À propos de Tadwin")
    }
    val sections = legalSections(page)
    // Remembered across recompositions, so the scroll position holds while the screen stays
    // composed.
    val listState = rememberLazyListState()
    // The list's test tag is built from the lowercased enum name, so TERMS gives "legal_terms".
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack, modifier = Modifier.testTag("legal_back")) {
                        // The auto-mirrored arrow flips in a right-to-left layout, so it points
                        // the right way beside Arabic text.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("رجوع", "Retour"))
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .tadwinVerticalScrollbar(listState)
                .testTag("legal_${page.name.lowercase()}"),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Each Pair is destructured into heading and body, and no key is given, so items are
            // identified by position.
            items(sections) { (heading, body) ->
                Text(heading, color = TextPrimary, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                // Heading and body share one item, so they sit 4dp apart, while the list's spacing
                // puts 16dp between whole sections.
                Text(body, color = TextMuted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}

@Composable
private fun legalSections(page: LegalPage): List<Pair<String, String>> = when (page) {
    // The first pair's heading carries the version in both languages, so a new version means
    // editing both strings.
    LegalPage.PRIVACY -> listOf(
        tr("الإصدار 1.5", "Version 1.5") to tr(
            "توضح هذه السياسة البيانات التي يجمعها تدوين وكيف تُستعمل.",
            "Cette politique décrit les données collectées par Tadwin et leur usage.",
        ),
        tr("ما نجمعه", "Ce que nous collectons") to tr(
            "التسجيلات الصوتية التي ترسلها، وبيانات ملفك الديموغرافية (الفئة العمرية، الولاية، اللغات)، ومعلومات تقنية عن الجهاز مُجزّأة دون معرّف مباشر.",
            "Les enregistrements que vous envoyez, les données démographiques de votre profil (tranche d’âge, wilaya, langues) et des informations techniques sur l’appareil, hachées et sans identifiant direct.",
        ),
        tr("الاستعمال", "Utilisation") to tr(
            "تُستعمل التسجيلات لتدريب وتقييم نماذج التعرف على الكلام بالدارجة، بعد مراجعتها. لا نبيع بياناتك ولا نستعملها للإعلانات.",
            "Les enregistrements servent, après révision, à entraîner et évaluer des modèles de reconnaissance de la parole en darija. Vos données ne sont ni vendues ni utilisées pour la publicité.",
        ),
        tr("حقوقك", "Vos droits") to tr(
            "يمكنك طلب حذف حسابك من صفحة الملف الشخصي؛ يُجمَّد النشاط وتُفتح تذكرة دعم لمعالجة الطلب.",
            "Vous pouvez demander la suppression de votre compte depuis le profil ; l’activité est gelée et un ticket d’assistance traite la demande.",
        ),
    )
    // Mentions the two-hour daily limit, the same figure HomeScreen shows as 120 minutes.
    LegalPage.TERMS -> listOf(
        tr("الإصدار 1.2", "Version 1.2") to tr(
            "باستعمالك تدوين فإنك تقبل هذه الشروط.",
            "En utilisant Tadwin, vous acceptez ces conditions.",
        ),
        tr("المساهمة", "Contribution") to tr(
            "سجّل بصوتك أنت فقط، ولا تذكر معلومات شخصية أو حساسة. يُمنع التسجيل الآلي أو المكرر.",
            "Enregistrez uniquement votre propre voix, sans informations personnelles ou sensibles. Les enregistrements automatisés ou dupliqués sont interdits.",
        ),
        tr("المراجعة والنقاط", "Révision et points") to tr(
            "تُراجَع كل التسجيلات، ولا تُحتسب النقاط إلا للتسجيلات المقبولة. الحد اليومي للتسجيل ساعتان.",
            "Chaque enregistrement est révisé ; seuls les enregistrements acceptés rapportent des points. La limite quotidienne est de 2 heures.",
        ),
        tr("الهدايا", "Cadeaux") to tr(
            "تُعالج طلبات الهدايا يدويًا، وقد تُرفض عند الاشتباه في الغش.",
            "Les demandes de cadeaux sont traitées manuellement et peuvent être refusées en cas de fraude présumée.",
        ),
    )
    // ABOUT has two sections, and its first heading joins the app name with the app version.
    LegalPage.ABOUT -> listOf(
        tr("تدوين 1.14.0", "Tadwin 1.14.0") to tr(
            "تطبيق لجمع تسجيلات صوتية بالدارجة الجزائرية من أجل بناء تقنيات كلام تفهمنا.",
            "Une application qui collecte des enregistrements en darija algérienne pour bâtir des technologies vocales qui nous comprennent.",
        ),
        tr("كيف يعمل", "Fonctionnement") to tr(
            "اختر مهمة، سجّل، ثم أرسل. بعد المراجعة ترفع الدقائق المقبولة مستواك وتمنحك نقاطًا تستبدلها بهدايا.",
            "Choisissez une tâche, enregistrez, envoyez. Après révision, les minutes acceptées font monter votre niveau et rapportent des points échangeables contre des cadeaux.",
        ),
    )
}
