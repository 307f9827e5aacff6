/*
 * An AppCompatActivity that adds nothing; navigateToLogin opens it.
 */
package it.privodex

import androidx.appcompat.app.AppCompatActivity

class LoginActivity : AppCompatActivity()
