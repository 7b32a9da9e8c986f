package ex.swing;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.UIManager;

/**
 * The titled border of a settings group; a secondary one marks a group inside another.
 */
public class TitledBorder extends javax.swing.border.TitledBorder
{
  public static final long serialVersionUID = -1;

  public enum Type { Primary, Secondary }

  public TitledBorder(String title)
  {
    this(title, Type.Primary);
  }

  public TitledBorder(String title, Type type)
  {
    // A secondary border draws no line, only a 2-pixel margin. It is marked instead by an italic
    // title derived from the look and feel's border font.
    super(type == Type.Primary ? BorderFactory.createEtchedBorder()
        : BorderFactory.createEmptyBorder(2, 2, 2, 2), title);
    if (type == Type.Secondary)
      setTitleFont(UIManager.getFont("TitledBorder.font").deriveFont(Font.ITALIC));
  }
}
