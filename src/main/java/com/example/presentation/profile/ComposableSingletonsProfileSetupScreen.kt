package com.example.presentation.profile

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.core.utils.AppLanguageManager
import com.example.core.utils.tr

/**
 * TopAppBar is an experimental Material3 API, so this opt-in is needed for topBar to compile
 * without warnings.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal object ProfileSetupSingletons {
  /**
   * Every tr call here passes the Arabic text first and the French text second; keep that order
   * when adding strings.
   */
  private val titleText: @Composable () -> Unit = {
    Text(tr("إعداد الملف الديموغرافي", "Configuration du Profil Démographique"),fontWeight = FontWeight.Bold)
  }
  /**
   * The label names the other language, the one a tap switches to, so it reads "Français" while
   * French is not active.
   */
  private val translateButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Translate,null); Spacer(Modifier.width(4.dp)); Text(if(AppLanguageManager.isFrench()) "العربية" else "Français")
  }
  // Toggles the app language between Arabic and French
  private val topBarActions: @Composable RowScope.() -> Unit = {
    TextButton({ if(AppLanguageManager.isFrench()) AppLanguageManager.setLanguage("ar") else AppLanguageManager.setLanguage("fr") }, content = translateButtonContent)
  }
  /**
   * Wires titleText and topBarActions into one bar.
   */
  private val topBar: @Composable () -> Unit = {
    TopAppBar(titleText,actions = topBarActions)
  }
  /**
   * maxLines = 2 with centred text lets a long label wrap onto a second line inside the button.
   */
  private val saveButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Save,null); Spacer(Modifier.width(8.dp)); Text(tr("حفظ ومتابعة","Enregistrer et continuer"),fontWeight = FontWeight.Bold,textAlign = androidx.compose.ui.text.style.TextAlign.Center,maxLines = 2,style=MaterialTheme.typography.titleMedium)
  }
  /**
   * Receives LazyItemScope, so it can only be used as an item of a lazy list.
   */
  private val topSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(4.dp))
  }
  /**
   * A trailing asterisk marks a required field; fields with "Facultatif" supporting text are
   * optional.
   */
  private val fullNameLabel: @Composable () -> Unit = {
    Text(tr("الاسم الكامل *","Nom complet *"))
  }
  /**
   * A null contentDescription leaves this icon undescribed for accessibility services, since the
   * label already names the field.
   */
  private val fullNameIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Person, null)
  }
  private val phoneLabel: @Composable () -> Unit = {
    Text(tr("رقم الهاتف","Numéro de téléphone"))
  }
  private val addressLabel: @Composable () -> Unit = {
    Text(tr("العنوان","Adresse"))
  }
  /**
   * This text only states the 200-character limit; nothing in this object enforces it.
   */
  private val addressSupportingText: @Composable () -> Unit = {
    Text(tr("اختياري · 200 حرف كحد أقصى","Facultatif · 200 caractères maximum"))
  }
  private val educationLevelLabel: @Composable () -> Unit = {
    Text(tr("المستوى الدراسي","Niveau d’études"))
  }
  private val educationLevelSupportingText: @Composable () -> Unit = {
    Text(tr("اختياري","Facultatif"))
  }
  private val highSchoolLabel: @Composable () -> Unit = {
    Text(tr("اسم الثانوية","Nom du lycée"))
  }
  private val highSchoolSupportingText: @Composable () -> Unit = {
    Text(tr("اختياري","Facultatif"))
  }
  private val universityLabel: @Composable () -> Unit = {
    Text(tr("اسم الجامعة","Nom de l’université"))
  }
  private val universitySupportingText: @Composable () -> Unit = {
    Text(tr("اختياري","Facultatif"))
  }
  private val birthWilayaLabel: @Composable () -> Unit = {
    Text(tr("ولاية الميلاد *","Wilaya de naissance *"))
  }
  private val birthWilayaPlaceholder: @Composable () -> Unit = {
    Text(tr("اختر الولاية","Choisir la wilaya"))
  }
  private val residenceWilayaLabel: @Composable () -> Unit = {
    Text(tr("ولاية الإقامة *","Wilaya de résidence *"))
  }
  private val residenceWilayaPlaceholder: @Composable () -> Unit = {
    Text(tr("اختر الولاية","Choisir la wilaya"))
  }
  private val birthYearLabel: @Composable () -> Unit = {
    Text(tr("سنة الميلاد *","Année de naissance *"))
  }
  private val birthYearPlaceholder: @Composable () -> Unit = {
    Text(tr("مثال: 1995","Exemple : 1995"))
  }
  /**
   * Spacer placed after the last list item.
   */
  private val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(20.dp))
  }
  /**
   * Each getter returns the single lambda instance held by this object, so callers receive the
   * same reference on every recomposition instead of a new lambda.
   */
  internal val `lambda$_796387702`: @Composable () -> Unit
    get() = titleText
  internal val `lambda$556786172`: @Composable RowScope.() -> Unit
    get() = translateButtonContent
  internal val `lambda$_1080654209`: @Composable RowScope.() -> Unit
    get() = topBarActions
  internal val `lambda$_253351218`: @Composable () -> Unit
    get() = topBar
  internal val `lambda$_229410721`: @Composable RowScope.() -> Unit
    get() = saveButtonContent
  internal val `lambda$_1717403131`: @Composable LazyItemScope.() -> Unit
    get() = topSpacer
  internal val `lambda$_1266275502`: @Composable () -> Unit
    get() = fullNameLabel
  internal val `lambda$_1873990572`: @Composable () -> Unit
    get() = fullNameIcon
  internal val `lambda$1184344251`: @Composable () -> Unit
    get() = phoneLabel
  internal val `lambda$_2103941798`: @Composable () -> Unit
    get() = addressLabel
  internal val `lambda$_2050955667`: @Composable () -> Unit
    get() = addressSupportingText
  internal val `lambda$_1321109157`: @Composable () -> Unit
    get() = educationLevelLabel
  internal val `lambda$_782965842`: @Composable () -> Unit
    get() = educationLevelSupportingText
  internal val `lambda$_2102286346`: @Composable () -> Unit
    get() = highSchoolLabel
  internal val `lambda$1524459017`: @Composable () -> Unit
    get() = highSchoolSupportingText
  internal val `lambda$1857914911`: @Composable () -> Unit
    get() = universityLabel
  internal val `lambda$_353235598`: @Composable () -> Unit
    get() = universitySupportingText
  internal val `lambda$_149900486`: @Composable () -> Unit
    get() = birthWilayaLabel
  internal val `lambda$1649893691`: @Composable () -> Unit
    get() = birthWilayaPlaceholder
  internal val `lambda$1021308185`: @Composable () -> Unit
    get() = residenceWilayaLabel
  internal val `lambda$_1473864934`: @Composable () -> Unit
    get() = residenceWilayaPlaceholder
  internal val `lambda$_876408114`: @Composable () -> Unit
    get() = birthYearLabel
  internal val `lambda$_1180265649`: @Composable () -> Unit
    get() = birthYearPlaceholder
  internal val `lambda$_110949268`: @Composable LazyItemScope.() -> Unit
    get() = bottomSpacer
}
