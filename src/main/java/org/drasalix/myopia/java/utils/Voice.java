/*
 * Wraps one shared TextToSpeech engine behind static calls: init starts it asynchronously and its
 * callback sets ttsAvailable once the app locale's language is usable, and until then every speak,
 * pause and stop call is silently skipped. Spoken text is stripped of HTML and queued after
 * anything already playing unless a flush is asked for; shutdown releases the engine so a later
 * init builds a new one.
 */
package org.drasalix.myopia.java.utils;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.Spanned;

public class Voice {
    private static boolean ttsAvailable = false;
    private static TextToSpeech tts;

    private Voice() {

    }

    public static void init(Context context) {
        if (!ttsAvailable) {
            // A previous engine that never became available is released before a new one replaces
            // it.
            if (tts != null) {
                tts.shutdown();
            }
            tts = new TextToSpeech(context, status -> {
                if (TextToSpeech.SUCCESS == status) {
                    int result = tts.setLanguage(Localization.gcl());
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        ttsAvailable = false;
                        Utils.Log("TTS: Language not supported.");
                    }
                    else {
                        ttsAvailable = true;
                    }
                }
                else {
                    Utils.Log("TTS: Initialization failed!");
                    ttsAvailable = false;
                }
            }, "com.google.android.tts");
        }
    }

    static void say(String text) {
        say(text, false, 0);
    }

    private static void say(String text, boolean flushAudio) {
        say(text,flushAudio, 0);
    }

    private static void say(String text, boolean flushAudio, int pauseMillis) {
        if (ttsAvailable) {
            Spanned sequence = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
            text = sequence.toString();// strip html
            if (text.isEmpty()) {
                // Empty text: queue a very short silence instead
                tts.playSilentUtterance(1, TextToSpeech.QUEUE_ADD, null);
            } else {
                if (flushAudio) {
                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
                } else {
                    tts.speak(text, TextToSpeech.QUEUE_ADD, null, null);
                }
            }
            // A nonzero pauseMillis queues silence after the text, so the next utterance starts
            // that much later.
            if (pauseMillis != 0) {
                tts.playSilentUtterance(pauseMillis, TextToSpeech.QUEUE_ADD, null);
            }
        }
    }

    static void pause(int seconds) {
        if (ttsAvailable) {
            // seconds is turned into milliseconds; e.g. 2 queues 2000 ms of silence.
            tts.playSilentUtterance(seconds*1000, TextToSpeech.QUEUE_ADD, null);
        }
    }

    static void stop() {
        if (ttsAvailable) {
            say("", true);
            tts.stop();
        }
    }

    public static void shutdown() {
        if (tts != null) {
            // Clearing the flag first stops further calls from reaching the released engine and
            // lets init run again.
            ttsAvailable = false;
            tts.stop();
            tts.shutdown();
        }
    }
}
