/*
 * Holds the fixed pieces of the auth screen as composable lambdas kept in one object. Each value
 * is built once, and the same instance is handed to its slot on every recomposition. Values typed
 * RowScope.() -> Unit fill button content, and the plain () -> Unit ones fill label and icon
 * slots. Every text goes through tr with an Arabic and a French string. Every icon passes a null
 * content description, so screen readers skip it and the neighbouring text carries the meaning.
 */
package com.example.presentation.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Password
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.core.utils.tr

// Shared static composable contents (labels, icons, button texts) of the auth demo screen.
internal object AuthDemoScreenSingletons {
  /**
   * The RowScope receiver matches the content slot of Material3 buttons. The 9dp spacer keeps the
   * text off the icon.
   */
  internal val continueWithGoogleContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.AccountCircle, null)
    Spacer(Modifier.width(9.dp))
    Text(tr("المتابعة عبر Google", "Continuer avec Google"))
  }

  /**
   * Each tr call takes the Arabic text first and the French second, so an edit must change both.
   * The asterisk is part of the label in both languages.
   */
  internal val fullNameLabel: @Composable () -> Unit = {
    Text(tr("الاسم الكامل *", "Nom complet *"))
  }

  /**
   * A plain lambda rather than a RowScope one, so it fits icon slots that are not button content.
   */
  internal val personIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Person, null)
  }

  /**
   * Text only, with no icon or spacer, unlike continueWithGoogleContent above.
   */
  internal val forgotPasswordContent: @Composable RowScope.() -> Unit = {
    Text(tr("نسيت كلمة المرور؟", "Mot de passe oublié ?"))
  }

  internal val sendCodeContent: @Composable RowScope.() -> Unit = {
    Text(tr("إرسال الرمز", "Envoyer le code"))
  }

  internal val verifyCodeContent: @Composable RowScope.() -> Unit = {
    Text(tr("تأكيد الرمز", "Vérifier le code"))
  }

  internal val resendCodeContent: @Composable RowScope.() -> Unit = {
    Text(tr("إرسال رمز جديد", "Renvoyer un code"))
  }

  internal val savePasswordContent: @Composable RowScope.() -> Unit = {
    Text(tr("حفظ كلمة المرور", "Enregistrer le mot de passe"))
  }

  /**
   * Arguments are positional (text, modifier, color), so reordering them would hand the padding or
   * color to the wrong parameter. The bullets are built with \n and • inside one string, so both
   * languages should keep the same points in the same order.
   */
  internal val passwordTips: @Composable () -> Unit = {
    Text(tr("نصيحة بسيطة لكلمة مرور جيدة:\n• استعمل 8 أحرف على الأقل.\n• من الأفضل مزج الحروف مع رقم.\n• تجنب اسمك وكلمات المرور التي تستعملها في مواقع أخرى.",
        "Petit conseil pour un bon mot de passe :\n• Utilisez au moins 8 caractères.\n• Mélangez de préférence des lettres et un chiffre.\n• Évitez votre nom et les mots de passe utilisés sur d’autres sites."),
        Modifier.padding(12.dp), MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall)
  }

  /**
   * The trailing asterisk inside the string is the only mark of a required field here, and it must
   * appear in both languages.
   */
  internal val emailLabel: @Composable () -> Unit = {
    Text(tr("البريد الإلكتروني *", "Adresse e-mail *"))
  }

  internal val emailIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Email, null)
  }

  internal val lockIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Lock, null)
  }

  /**
   * The asterisk again marks the field as required, in both translations.
   */
  internal val verificationCodeLabel: @Composable () -> Unit = {
    Text(tr("رمز التحقق *", "Code de vérification *"))
  }

  /**
   * Uses a different default icon from lockIcon, so the two values are not interchangeable.
   */
  internal val passwordIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Password, null)
  }

  /**
   * Button content like the other RowScope values, so it only fits a RowScope slot such as a
   * Material3 button's content.
   */
  internal val backToLoginContent: @Composable RowScope.() -> Unit = {
    Text(tr("العودة إلى تسجيل الدخول", "Retour à la connexion"))
  }
}
