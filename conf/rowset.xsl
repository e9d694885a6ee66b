<?xml version="1.0" encoding="UTF-8"?>
<!-- The example stylesheet of the "rowset" transformer in conf/config.xml: turns rowset XML (what
     command 21 and sql/XmlRowSet write) into an HTML table, one row per <r>, the column names from
     <meta>. The parameter "title" heads the page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:param name="title" select="/rowset/meta/table"/>
  <xsl:template match="/rowset">
    <html>
      <head><title><xsl:value-of select="$title"/></title></head>
      <body>
        <table>
          <tr><xsl:for-each select="meta/cols/col"><th><xsl:value-of select="nm"/></th></xsl:for-each></tr>
          <xsl:for-each select="rows/r">
            <tr><xsl:for-each select="c"><td><xsl:value-of select="."/></td></xsl:for-each></tr>
          </xsl:for-each>
        </table>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
