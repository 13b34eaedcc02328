// Stand-in for the Atom feed parser library (stubs/gdata): only what SyncPortfolioManager calls.
package com.google.wireless.gdata.data;

/**
 * One Atom entry: its id, its title and the href of its link rel="edit".
 */
public class Entry {
  private String id;
  private String title;
  private String editUri;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getEditUri() {
    return editUri;
  }

  public void setEditUri(String editUri) {
    this.editUri = editUri;
  }

  public void clear() {
    id = null;
    title = null;
    editUri = null;
  }
}
