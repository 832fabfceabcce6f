package com.caltefen.photoeditor.filters;

import java.nio.FloatBuffer;
import java.util.List;

/**
 * Base contract for GL filters: a unique id, initialization before first use, and whether the
 * filter needs offscreen rendering.
 */
public interface IGLBasePictureFilter {

	/**
	 * Mutable holder for everything one filter pass needs. The constructor only assigns, so
	 * arrays, buffers and lists are shared with the caller, not copied.
	 */
	public class FilterParams {
		public int viewPortX0;
		public int viewPortY0;
		public int viewPortWidth;
		public int viewPortHeight;
		public int texWidth;
		public int texHeight;
		public float glWidth;
		public float glHeight;
		public List<Integer> texArray;
		public int srcTexture;
		public int destTexture;
		public float[] mvpMatrix;
		public FloatBuffer canvasCoords;
		public FloatBuffer texCoords;
		public boolean useFullColor;
		public float[] filterMatrices;
		public IFiltersMatrixCreator matrixCreator;
		public IFinishOK finisher;
		public String mBitmapFileName;

		public FilterParams(int viewPortX0, int viewPortY0, int viewPortWidth,
				int viewPortHeight, int texWidth, int texHeight, float glWidth,
				float glHeight, List<Integer> texArray, int srcTexture,
				int destTexture, float[] mvpMatrix, FloatBuffer canvasCoords,
				FloatBuffer texCoords, boolean useFullColor,
				float[] filterMatrices, IFiltersMatrixCreator matrixCreator,IFinishOK finisher,String bitmapFileName) {
				super();
				this.viewPortX0 = viewPortX0;
				this.viewPortY0 = viewPortY0;
				this.viewPortWidth = viewPortWidth;
				this.viewPortHeight = viewPortHeight;
				this.texWidth = texWidth;
				this.texHeight = texHeight;
				this.glWidth = glWidth;
				this.glHeight = glHeight;
				this.texArray = texArray;
				this.srcTexture = srcTexture;
				this.destTexture = destTexture;
				this.mvpMatrix = mvpMatrix;
				this.canvasCoords = canvasCoords;
				this.texCoords = texCoords;
				this.useFullColor = useFullColor;
				this.filterMatrices = filterMatrices;
				this.matrixCreator = matrixCreator;
				this.finisher=finisher;
				this.mBitmapFileName=bitmapFileName;
		}

		// Offsets of the model, view and projection matrices.
		public static final int MODEL_OFFSET = 0;
		/**
		 * Each 4x4 matrix takes 16 floats: model sits at 0-15, view at 16-31 and projection at
		 * 32-47, so an array holding all three needs at least 48 floats.
		 */
		public static final int VIEW_OFFSET = 16;
		public static final int PROJ_OFFSET = 32;

	}

	/**
	 * Filter finish callback. if filter is simple than it calls when filters
	 * operation is ended. If filter something asynchronous do, callback must be
	 * called when all is done.
	 */
	public interface IFinishOK {
		public void finished();
	}

	/**
	 * Callback for creation of filter's matrix. 
	 */
	public interface IFiltersMatrixCreator {
		public void createFilterMatrix(int texWidth, int texHeight);
	}

	/**
	 * Returned identifier of the filter. Identifier must be unique.
	 * 
	 * @return int Identifier.
	 */
	public int getToolID();

	/**
	 * Called by filters manager before first use of this filter. 
	 */
	public void initialize();
	
	/**
	 * Called by filters manager for check whether this filter was initialized.
	 * @param parms parameters specific for implementation filters.
	 * @return init flag
	 */
	public boolean isInitialized(long parms);

	/**
	 * Asks IGLPictureFilter whether this filter require offscreen rendering. If
	 * returned TRUE then it means that render receiving from Filter's
	 * prepareInputData method output texture then pass it to filter's
	 * processGLPicture and received output texture pass to
	 * prepareOutputData. Else renderer don't use FBO for rendering. Also
	 * render use a texture provided by got from the first filter in the chain
	 * to get input data for filters and finally got the same texture from last
	 * filter to output data.
	 * 
	 * @return True if require.
	 */
	public boolean isRenderingToTexRequred();

	
	
}
