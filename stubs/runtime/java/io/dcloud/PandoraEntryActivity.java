package io.dcloud;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the uni-app runtime's entry activity, which no registry serves. The runtime's own
 * work (loading the JS app into its web view) is not rebuilt here: the host plays the JS layer.
 * Only its AppCompat base, which the launcher activity relies on, is kept.
 */
public class PandoraEntryActivity extends AppCompatActivity {
}
