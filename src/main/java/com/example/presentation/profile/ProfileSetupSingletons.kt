/*
 * Holds the profile setup screen's composable lambdas as fields of one object, so each lambda is
 * built once and the same instance is passed on every composition. The top bar is built from
 * titleText and topBarActions, and topBarActions wraps translateButtonContent in a TextButton that
 * switches the language through AppLanguageManager. Every text passes an Arabic and a French
 * variant to tr inside the lambda body, so the choice is made when the lambda is composed, not
 * when the object is initialised.
 */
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
 * The opt-in covers TopAppBar, which Material3 marks as experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal object ProfileSetupSingletons {
  internal val titleText: @Composable () -> Unit = {
    Text(tr("إعداد الملف الديموغرافي", "Configuration du Profil Démographique"),fontWeight = FontWeight.Bold)
  }
  /**
   * Shows the name of the language not currently active; in French mode the button reads in
   * Arabic.
   */
  internal val translateButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Translate,null); Spacer(Modifier.width(4.dp)); Text(if(AppLanguageManager.isFrench()) "العربية" else "Français")
  }
  // Toggles the app language between Arabic and French
  internal val topBarActions: @Composable RowScope.() -> Unit = {
    TextButton({ if(AppLanguageManager.isFrench()) AppLanguageManager.setLanguage("ar") else AppLanguageManager.setLanguage("fr") }, content = translateButtonContent)
  }
  /**
   * titleText is passed positionally as the title slot; the click logic lives in topBarActions.
   */
  internal val topBar: @Composable () -> Unit = {
    TopAppBar(titleText,actions = topBarActions)
  }
  /**
   * The icon and an 8dp gap come first; the label is centred and capped at two lines so a long
   * translation wraps instead of widening the button.
   */
  internal val saveButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Save,null); Spacer(Modifier.width(8.dp)); Text(tr("حفظ ومتابعة","Enregistrer et continuer"),fontWeight = FontWeight.Bold,textAlign = androidx.compose.ui.text.style.TextAlign.Center,maxLines = 2,style=MaterialTheme.typography.titleMedium)
  }
  /**
   * The LazyItemScope receiver means this can only run as an item inside a lazy list; bottomSpacer
   * follows the same rule.
   */
  internal val topSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(4.dp))
  }
  /**
   * The asterisk appears only in this label and the birth wilaya, residence wilaya and birth year
   * labels; the other fields get a supporting text instead.
   */
  internal val fullNameLabel: @Composable () -> Unit = {
    Text(tr("الاسم الكامل *","Nom complet *"))
  }
  internal val fullNameIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Person, null)
  }
  internal val phoneLabel: @Composable () -> Unit = {
    Text(tr("رقم الهاتف","Numéro de téléphone"))
  }
  internal val addressLabel: @Composable () -> Unit = {
    Text(tr("العنوان","Adresse"))
  }
  /**
   * The 200-character limit is only stated here; nothing in this object enforces it.
   */
  internal val addressSupportingText: @Composable () -> Unit = {
    Text(tr("اختياري · 200 حرف كحد أقصى","Facultatif · 200 caractères maximum"))
  }
  internal val educationLevelLabel: @Composable () -> Unit = {
    Text(tr("المستوى الدراسي","Niveau d’études"))
  }
  internal val educationLevelSupportingText: @Composable () -> Unit = {
    Text(tr("اختياري","Facultatif"))
  }
  internal val highSchoolLabel: @Composable () -> Unit = {
    Text(tr("اسم الثانوية","Nom du lycée"))
  }
  /**
   * Same text as educationLevelSupportingText and universitySupportingText, but kept as a separate
   * lambda instance.
   */
  internal val highSchoolSupportingText: @Composable () -> Unit = {
    Text(tr("اختياري","Facultatif"))
  }
  internal val universityLabel: @Composable () -> Unit = {
    Text(tr("اسم الجامعة","Nom de l’université"))
  }
  internal val universitySupportingText: @Composable () -> Unit = {
    Text(tr("اختياري","Facultatif"))
  }
  internal val birthWilayaLabel: @Composable () -> Unit = {
    Text(tr("ولاية الميلاد *","Wilaya de naissance *"))
  }
  internal val birthWilayaPlaceholder: @Composable () -> Unit = {
    Text(tr("اختر الولاية","Choisir la wilaya"))
  }
  internal val residenceWilayaLabel: @Composable () -> Unit = {
    Text(tr("ولاية الإقامة *","Wilaya de résidence *"))
  }
  /**
   * Same text as birthWilayaPlaceholder, so both wilaya pickers prompt identically.
   */
  internal val residenceWilayaPlaceholder: @Composable () -> Unit = {
    Text(tr("اختر الولاية","Choisir la wilaya"))
  }
  internal val birthYearLabel: @Composable () -> Unit = {
    Text(tr("سنة الميلاد *","Année de naissance *"))
  }
  internal val birthYearPlaceholder: @Composable () -> Unit = {
    Text(tr("مثال: 1995","Exemple : 1995"))
  }
  /**
   * The 20dp gap is five times topSpacer's 4dp, leaving extra room after the last list item.
   */
  internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(20.dp))
  }
}
