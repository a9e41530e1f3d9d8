/*
 * Immutable pair holding an open-source component's name and its license text, as parsed from the
 * raw resource.
 */
package com.motorola.ptt.about;

final class OssItem {
  private final String mName;
  private final String mContent;

  OssItem(final String name, final String content) {
    this.mName = name;
    this.mContent = content;
  }

  String getName() {
    return mName;
  }

  String getContent() {
    return mContent;
  }
}
