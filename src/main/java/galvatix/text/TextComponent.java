package galvatix.text;

import galvatix.ModelArea;

/**
 * Operations shared by the text components of a model area: enabling, editing and the default
 * background.
 */
public interface TextComponent
{
/**
 * getModelArea.
 * @return ModelArea
 */
  public ModelArea getModelArea();

  /**
   * setEnabled.
   * @param enabled boolean
   */
  public void setEnabled(boolean enabled);

  /**
   * setEditable.
   * @param editable boolean
   */
  public void setEditable(boolean editable);

  /**
   * isEnabled.
   * @return boolean
   */
  public boolean isEnabled();

  /**
   * isEditable.
   * @return boolean
   */
  public boolean isEditable();

  /**
   * setDefaultBackground.
   */
  public void setDefaultBackground();

}
