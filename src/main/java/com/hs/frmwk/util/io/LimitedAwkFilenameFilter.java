package com.hs.frmwk.util.io;

import java.io.File;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.oro.io.AwkFilenameFilter;

/**
 * <p>LimitedAwkFilenameFilter
 *
 * <p>&lt;FilenameFilter
 *	 class="com.hs.frmwk.util.io.LimitedAwkFilenameFilter"
 *   role="org.apache.oro.io.FilenameFilter"
 *   options="AwkFilenameFilter.DEFAULT_MASK" pattern="{ユーザー定義属性}"
 *   max-match-count="{文字列}"&gt;
 *   
 *   <dd>pattern
 *   <dt>フィルタリングするファイル名を指定する
 *
 *   <dd>max-match-count<br>
 *   <dt>最大一致件数<br>
 *   
 * &lt;/FilenameFilter&gt;
 *
 * </p>
 */
public class LimitedAwkFilenameFilter extends AwkFilenameFilter implements Initializable {
  /**
   * Zero or a negative value means no limit. The constructors without a count leave it at 0.
   */
  private int maxMatchCount = 0;
  /**
   * Counts accepted names across both accept overloads and every listing this instance serves,
   * until initialize() resets it.
   */
  private int matchCount = 0;

  /**
   * constructor
   *
   * @param regex pattern
   * @param options AwkFilenameFilter options.
   * @param count max-match-count
   */
  public LimitedAwkFilenameFilter(String regex, final int options, final int count) {
    super(regex, options);
    this.maxMatchCount = count;
  }

  /**
   * constructor
   *
   * @param regex pattern
   * @param options AwkFilenameFilter options.
   */
  public LimitedAwkFilenameFilter(String regex, final int options) {
    super(regex, options);
  }

  /**
   * constructor
   *
   * @param regex pattern
   */
  public LimitedAwkFilenameFilter(String regex) {
    super(regex);
  }

  /**
   * constructor
   *
   */
  public LimitedAwkFilenameFilter() {
    super();
  }

  /* (非 Javadoc)
   * @see org.apache.avalon.framework.activity.Initializable#initialize()
   */
  public void initialize() {
    // Call this before reusing the filter for a new listing. Otherwise a reached limit keeps
    // rejecting every name.
    this.matchCount = 0;
  }

  /**
   * set max match count
   *
   * @param count max match count
   */
  public void setMaxMatchCount(final int count) {
    this.maxMatchCount = count;
  }

  /**
   * get max match count
   *
   * @return max match count
   */
  public int getMaxMatchCount() {
    return this.maxMatchCount;
  }

  /* (非 Javadoc)
   * @see org.apache.oro.io.AwkFilenameFilter#accept(java.io.File, java.lang.String)
   */
  public boolean accept(File dir, String filename) {
    boolean accepted = false;

    // Once maxMatchCount names are accepted, every further name is rejected without matching, and
    // rejected names do not count. For example, with a limit of 2 and matching names a, b, c, only
    // a and b pass.
    if (this.maxMatchCount > 0) {
      if (matchCount < this.maxMatchCount) {
        accepted = super.accept(dir, filename);
        if (accepted) {
          matchCount++;
        }
      }
    } else {
      accepted = super.accept(dir, filename);
    }

    return accepted;
  }

  /* (非 Javadoc)
   * @see org.apache.oro.io.AwkFilenameFilter#accept(java.io.File)
   */
  public boolean accept(File pathname) {
    boolean accepted = false;

    // Uses the same limit and the same counter as accept(File, String).
    if (this.maxMatchCount > 0) {
      if (matchCount < this.maxMatchCount) {
        accepted = super.accept(pathname);
        if (accepted) {
          matchCount++;
        }
      }
    } else {
      accepted = super.accept(pathname);
    }

    return accepted;
  }
}
