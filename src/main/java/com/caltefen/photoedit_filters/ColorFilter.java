package com.caltefen.photoedit_filters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import com.caltefen.photoeditor.filters.IPicturesFilter;
import com.caltefen.photoeditor.filters.SimplePictureFilter;

/**
 * A one-pass colour filter: the fragment shader maps each pixel of inputImageTexture to a new
 * colour. It has no options.
 */
abstract class ColorFilter extends SimplePictureFilter implements IPicturesFilter {

    private final int m_toolId;
    private final String m_name;
    private final int m_btnImageId;
    private final String m_shader;

    ColorFilter(Context context, int toolId, String name, int btnImageId, String fragmentShader) {
        super(context);
        m_toolId = toolId;
        m_name = name;
        m_btnImageId = btnImageId;
        m_shader = fragmentShader;
    }

    @Override
    public void initialize() {
        createProgram(BASE_VERTEX_SHADER, m_shader);
        m_isInit = true;
    }

    @Override
    public int getToolID() {
        return m_toolId;
    }

    @Override
    public String getFilterName() {
        return m_name;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Pair<String, Object>[] getFilterOptions() {
        return new Pair[0];
    }

    @Override
    public void setFilterOptions(Pair<String, Object>[] options) {
    }

    @Override
    public Drawable getButtonImage() {
        return m_context.getResources().getDrawable(m_btnImageId);
    }
}
