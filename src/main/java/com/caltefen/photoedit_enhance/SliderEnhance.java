package com.caltefen.photoedit_enhance;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caltefen.photoeditor.filters.IGLBasePictureFilter;
import com.caltefen.photoeditor.filters.customizable.PictureEnhance;

/**
 * An enhance with Integer options, each set with a slider in its toolbar. Its fragment shader gets
 * each option as a float uniform of the same name, and the texel size as "texel".
 */
abstract class SliderEnhance extends PictureEnhance implements SeekBar.OnSeekBarChangeListener {

    private final int m_toolId;
    private final String m_name;
    private final int m_btnImageId;
    private final String m_shader;
    private final String[] m_optionNames;
    private final int[] m_labels;
    private final int m_min;
    private final int m_max;
    private final int m_default;
    private final int[] m_values;
    private SeekBar[] m_bars;

    SliderEnhance(Context context, int toolId, String name, int btnImageId, String fragmentShader,
                  String[] optionNames, int[] labels, int min, int max, int def) {
        super(context);
        m_toolId = toolId;
        m_name = name;
        m_btnImageId = btnImageId;
        m_shader = fragmentShader;
        m_optionNames = optionNames;
        m_labels = labels;
        m_min = min;
        m_max = max;
        m_default = def;
        m_values = new int[optionNames.length];
        setFilterOptions(null);
    }

    /** The uniform value for an option value. */
    protected abstract float toUniform(int option, int value);

    @Override
    public void initialize() {
        createProgram(BASE_VERTEX_SHADER, m_shader);
        m_isInit = true;
    }

    @Override
    protected void setUniforms(IGLBasePictureFilter.FilterParams params) {
        for (int i = 0; i < m_values.length; i++)
            GLES20.glUniform1f(GLES20.glGetUniformLocation(m_glProgram, m_optionNames[i]), toUniform(i, m_values[i]));
        GLES20.glUniform2f(GLES20.glGetUniformLocation(m_glProgram, "texel"),
                1f / params.texWidth, 1f / params.texHeight);
    }

    @Override
    public int getToolID() {
        return m_toolId;
    }

    @Override
    public String getFilterName() {
        return m_name;
    }

    @Override
    public Drawable getButtonImage() {
        return m_context.getResources().getDrawable(m_btnImageId);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Pair<String, Object>[] getFilterOptions() {
        Pair<String, Object>[] options = new Pair[m_values.length];
        for (int i = 0; i < m_values.length; i++)
            options[i] = new Pair<String, Object>(m_optionNames[i], Integer.valueOf(m_values[i]));
        return options;
    }

    /**
     * Null sets every option to its default; named options are taken, others keep their value.
     */
    @Override
    public void setFilterOptions(Pair<String, Object>[] options) {
        if (options == null) {
            for (int i = 0; i < m_values.length; i++)
                m_values[i] = m_default;
        } else {
            for (Pair<String, Object> option : options)
                for (int i = 0; i < m_values.length; i++)
                    if (m_optionNames[i].equals(option.first))
                        m_values[i] = Math.max(m_min, Math.min(m_max, ((Number) option.second).intValue()));
        }
        if (m_bars != null)
            for (int i = 0; i < m_bars.length; i++)
                m_bars[i].setProgress(m_values[i] - m_min);
    }

    @Override
    public View getToolBar() {
        if (m_toolbar == null)
            m_toolbar = createToolBar();
        if (m_toolbar.getParent() != null)
            ((ViewGroup) m_toolbar.getParent()).removeView(m_toolbar);
        return m_toolbar;
    }

    @Override
    public View createToolBar() {
        LinearLayout toolbar = new LinearLayout(m_context);
        toolbar.setOrientation(LinearLayout.VERTICAL);
        m_bars = new SeekBar[m_values.length];
        for (int i = 0; i < m_values.length; i++) {
            LinearLayout row = new LinearLayout(m_context);
            TextView label = new TextView(m_context);
            label.setText(m_labels[i]);
            row.addView(label);
            m_bars[i] = new SeekBar(m_context);
            m_bars[i].setMax(m_max - m_min);
            m_bars[i].setProgress(m_values[i] - m_min);
            m_bars[i].setTag(Integer.valueOf(i));
            m_bars[i].setOnSeekBarChangeListener(this);
            row.addView(m_bars[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            toolbar.addView(row);
        }
        return toolbar;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        m_values[(Integer) seekBar.getTag()] = progress + m_min;
        if (fromUser && m_updater != null)
            m_updater.repaint();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
