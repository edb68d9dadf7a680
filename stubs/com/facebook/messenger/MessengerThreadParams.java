// Stand-in for the Facebook Messenger platform SDK (com.facebook.messenger), which no registry
// serves: written from this app's calls only. The Messenger thread the app was opened from; the
// app only passes it along.
package com.facebook.messenger;

public class MessengerThreadParams {
}
