// Stand-in for the Braze SDK in-app message button.
package com.braze.models.inappmessage;

public class MessageButton {
}
