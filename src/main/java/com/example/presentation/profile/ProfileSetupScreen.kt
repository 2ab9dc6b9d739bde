package com.example.presentation.profile

import androidx.compose.runtime.Composable
import com.example.core.utils.tr

/**
 * Each entry must keep the "NN - French (Arabic)" shape that localizedWilayaLabel splits on; codes
 * run 01 to 58 in list order.
 */
val WILAYAS_LIST = listOf(
    "01 - Adrar (أدرار)", "02 - Chlef (الشلف)", "03 - Laghouat (الأغواط)",
    "04 - Oum El Bouaghi (أم البواقي)", "05 - Batna (باتنة)", "06 - Béjaïa (بجاية)",
    "07 - Biskra (بسكرة)", "08 - Béchar (بشار)", "09 - Blida (البليدة)",
    "10 - Bouira (البويرة)", "11 - Tamanrasset (تمنراست)", "12 - Tébessa (تبسة)",
    "13 - Tlemcen (تلمسان)", "14 - Tiaret (تيارت)", "15 - Tizi Ouzou (تيزي وزو)",
    "16 - Alger (الجزائر)", "17 - Djelfa (الجلفة)", "18 - Jijel (جيجل)",
    "19 - Sétif (سطيف)", "20 - Saïda (سعيدة)", "21 - Skikda (سكيكدة)",
    "22 - Sidi Bel Abbès (سيدي بلعباس)", "23 - Annaba (عنابة)", "24 - Guelma (قالمة)",
    "25 - Constantine (قسنطينة)", "26 - Médéa (المدية)", "27 - Mostaganem (مستغانم)",
    "28 - M'Sila (المسيلة)", "29 - Mascara (معسكر)", "30 - Ouargla (ورقلة)",
    "31 - Oran (وهران)", "32 - El Bayadh (البيض)", "33 - Illizi (إليزي)",
    "34 - Bordj Bou Arréridj (برج بوعريريج)", "35 - Boumerdès (بومرداس)", "36 - El Tarf (الطارف)",
    "37 - Tindouf (تندوف)", "38 - Tissemsilt (تسمسيلت)", "39 - El Oued (الوادي)",
    "40 - Khenchela (خنشلة)", "41 - Souk Ahras (سوق أهراس)", "42 - Tipaza (تيبازة)",
    "43 - Mila (ميلة)", "44 - Aïn Defla (عين الدفلى)", "45 - Naâma (النعامة)",
    "46 - Aïn Témouchent (عين تموشنت)", "47 - Ghardaïa (غرداية)", "48 - Relizane (غليزان)",
    "49 - Timimoun (تيميمون)", "50 - Bordj Badji Mokhtar (برج باجي مختار)", "51 - Ouled Djellal (أولاد جلال)",
    "52 - Béni Abbès (بني عباس)", "53 - In Salah (عين صالح)", "54 - In Guezzam (عين قزام)",
    "55 - Touggourt (تقرت)", "56 - Djanet (جانت)", "57 - El M'Ghair (المغير)",
    "58 - El Meniaa (المنيعة)"
)

private fun normalizedGender(value: String?): String {
    return when {
        value.isNullOrBlank() -> ""
        // contains("Male") is case-sensitive, so "Female" does not reach this branch; exact "male"
        // is matched case-insensitively.
        value.equals("male", ignoreCase = true) || value.contains("Male") ||
            value.contains("Homme") || value.contains("ذكر") -> "ذكر (Homme)"
        value.equals("female", ignoreCase = true) || value.contains("Female") ||
            value.contains("Femme") || value.contains("أنثى") -> "أنثى (Femme)"
        else -> ""
    }
}

private fun normalizedFrenchFrequency(value: String?): String {
    return when {
        // Blank, null and unrecognised values all fall back to Parfois.
        value.isNullOrBlank() -> "أحياناً (Parfois)"
        value.contains("never", ignoreCase = true) ||
            value.contains("jamais", ignoreCase = true) ||
            value.contains("أبداً") -> "أبداً (Jamais)"
        value.contains("rare", ignoreCase = true) ||
            value.contains("نادراً") -> "نادراً (Rarement)"
        value.contains("frequent", ignoreCase = true) ||
            value.contains("بكثرة") -> "بكثرة (Fréquemment)"
        else -> "أحياناً (Parfois)"
    }
}

// Splits a "NN - French (Arabic)" entry into its Arabic and French labels.
@Composable
private fun localizedWilayaLabel(value: String): String {
    if (value.isBlank()) return ""
    val code = value.substringBefore(" - ", "")
    // For "16 - Alger (الجزائر)": code "16", french "16 - Alger", arabic "الجزائر", giving tr("16
    // - الجزائر", "16 - Alger"). Without " (" the whole value is used.
    val french = value.substringBeforeLast(" (", value)
    val arabic = value.substringAfterLast("(", "").substringBeforeLast(")", "")
    return tr(
        if (code.isNotBlank() && arabic.isNotBlank()) "$code - $arabic" else value,
        french
    )
}

@Composable
private fun localizedFrequencyLabel(value: String): String {
    // Matches either language, so stored values from normalizedFrenchFrequency resolve; anything
    // else shows Parfois.
    return when {
        value.contains("Jamais", ignoreCase = true) || value.contains("أبداً") -> tr("أبداً", "Jamais")
        value.contains("Rarement", ignoreCase = true) || value.contains("نادراً") -> tr("نادراً", "Rarement")
        value.contains("Fréquemment", ignoreCase = true) || value.contains("بكثرة") -> tr("بكثرة", "Fréquemment")
        else -> tr("أحياناً", "Parfois")
    }
}
