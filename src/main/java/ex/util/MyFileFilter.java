package ex.util;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Shows directories and the files with one extension in a file chooser.
 */
public class MyFileFilter extends FileFilter
{
  private final String extension;
  private final String description;

  public MyFileFilter(String extension, String description)
  {
    this.extension = extension;
    this.description = description;
  }

  @Override
  public boolean accept(File f)
  {
    // Files without an extension are hidden, because equalsIgnoreCase(null) is false.
    return f.isDirectory() || extension.equalsIgnoreCase(getExtension(f));
  }

  @Override
  public String getDescription()
  {
    return description;
  }

  /** The text after the last dot of the file's name, or null when it has none. */
  public static String getExtension(File f)
  {
    String name = f.getName();
    int i = name.lastIndexOf('.');
    // Neither a leading nor a trailing dot starts an extension: "data.csv" gives "csv", while
    // ".profile" and "data." give null.
    return (i > 0 && i < name.length() - 1) ? name.substring(i + 1) : null;
  }

  /**
   * Shows the save dialog and returns the chosen file with ext added when it has no extension, or
   * null when the dialog is cancelled. name is not used (the caller passes "").
   */
  public static File getFile(JFileChooser chooser, String name, String ext)
  {
    if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION)
      return null;
    File f = chooser.getSelectedFile();
    // Only a name with no extension gets ext added: "log" becomes "log.csv", but "log.txt" stays
    // as chosen.
    return getExtension(f) == null ? new File(f.getPath() + "." + ext) : f;
  }
}
