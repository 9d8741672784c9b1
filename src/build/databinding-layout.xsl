<?xml version="1.0" encoding="UTF-8"?>
<!-- Does what the data-binding layout processor does for aapt: a <layout> file loses <layout> and <data>,
     its root view gets the tag "layout/<file>_0", and every view with @{...} attributes loses them and gets
     the tag "binding_N", N counted from 1 in document order. Other layouts are copied unchanged. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:android="http://schemas.android.com/apk/res/android">
  <xsl:param name="filename"/>
  <xsl:output method="xml" encoding="UTF-8" indent="no"/>

  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>

  <xsl:template match="/layout">
    <xsl:apply-templates select="*[not(self::data)]" mode="root"/>
  </xsl:template>

  <xsl:template match="*" mode="root">
    <xsl:copy>
      <xsl:apply-templates select="@*[not(starts-with(., '@{') or starts-with(., '@={'))]"/>
      <xsl:attribute name="android:tag">
        <xsl:value-of select="concat('layout/', substring-before($filename, '.xml'), '_0')"/>
      </xsl:attribute>
      <xsl:apply-templates select="node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="*[@*[starts-with(., '@{') or starts-with(., '@={')]]">
    <xsl:copy>
      <xsl:apply-templates select="@*[not(starts-with(., '@{') or starts-with(., '@={'))]"/>
      <xsl:attribute name="android:tag">
        <xsl:value-of select="concat('binding_', count(preceding::*[@*[starts-with(., '@{') or starts-with(., '@={')]]
            | ancestor::*[@*[starts-with(., '@{') or starts-with(., '@={')]][count(ancestor::*) &gt; 1]) + 1)"/>
      </xsl:attribute>
      <xsl:apply-templates select="node()"/>
    </xsl:copy>
  </xsl:template>
</xsl:stylesheet>
