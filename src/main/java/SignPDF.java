/*
 * Stamps a writer or inspector label, optionally followed by a signature image, onto the bottom of
 * every page of a PDF and saves the result over the same file. main picks the mode from the first
 * argument: "1" selects signing, which places the label at the bottom-left with the image to its
 * right; any other value selects inspection, which puts the image at the bottom-right with the
 * label to its left. Each method loads the document and a Type0 font from the given font file,
 * appends one content stream per page, saves, and reports the outcome in a Swing dialog. The
 * layout fields are shared by all four methods.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.swing.JOptionPane;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class SignPDF {

    /**
     * Overwritten by every add method with the page count of the document it loaded.
     */
    private int pageCount;
	/**
	 * Sizes and offsets are in PDF user-space points, so the image is drawn 45 by 30 points.
	 */
	private float SIGN_IMAGE_WIDTH = 45; // 서명 크기
	private float SIGN_IMAGE_HEIGHT = 30;
	private float SIGN_IMAGE_SPACE = 10;	// 서명 사이 간격
	
	/**
	 * Measured from the page's lower-left corner, which is the PDF coordinate origin.
	 */
	private float PADDING_X = 20; // 좌측 하단기준 x 좌표
	private float PADDING_Y = 20; // 좌측 하단기준 y 좌표
	
	public static void main(String[] args) throws IOException {
	  // A null or blank mode or file path ends the process with status 0 without opening anything.
	  if(isEmpty(args[0]) || isEmpty(args[1]))
	  {
		System.exit(0);  
	  }
	  else
	  {
	    if(args[0].contentEquals("1"))
	    {
	      // With exactly four arguments, args[2] is the name and args[3] the font path; otherwise
	      // args[2] is the image path, followed by the name and font path.
	      if(args.length == 4)
	      {
	        new SignPDF().addSignPDF(args[1], args[2], args[3]);
	      }
	      else
	      {
	        new SignPDF().addSignPDF(args[1], args[2], args[3], args[4]);	
	      }
	    }
	    else
	    {
	      if(args.length == 4)
	      {
	        new SignPDF().addInspectPDF(args[1], args[2], args[3]);
	      }
	      else
	      {
	    	new SignPDF().addInspectPDF(args[1], args[2], args[3], args[4]);	  
	      }	
	    }
	    
	    // Ends the process explicitly, since showing a JOptionPane has started Swing's event
	    // thread.
	    System.exit(0);
	  }
	}
	
	/**
	 * Sign mode with an optional image: a blank imgPath leaves signImage null and skips the
	 * drawImage call, so only the label is drawn.
	 */
	private void addSignPDF(String filePath, String imgPath, String name ,String fontPath) throws IOException {

		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

		File file = new File(filePath);
		PDDocument document = PDDocument.load(file);
		
		InputStream in = new FileInputStream(fontPath); 
		PDType0Font font = PDType0Font.load(document, in);
        
        
        // 설정 해야하는 부분
     	float fontSize = 10;
     	
        pageCount = document.getNumberOfPages(); // 총페이지수
        String text = "작성자 : " + name;
        
		// 작성하려는 이미지를 넣어준다. 
 		PDImageXObject signImage = isEmpty(imgPath) ? null : PDImageXObject.createFromFile(imgPath, document);
 		
 		
        for (int i = 0; i < pageCount; i++) {
         
         PDPage page = document.getPage(i);
        
         // Appends to the existing page content; with resetContext true, the old content is
         // wrapped in save/restore so its leftover transforms do not move the stamp.
         PDPageContentStream contentStream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND,true, true);
            
         contentStream.beginText();
         
         contentStream.setFont(font, fontSize);
        
            
         //get the width of the string to be drawn
         float textLength = font.getStringWidth(text) / 1000 * fontSize;
                
        
         //각 페이지에 서명 넣는 부분
         contentStream.newLineAtOffset(PADDING_X, PADDING_Y);
         contentStream.showText(text);
         // getStringWidth is in 1/1000 text units, so a width of 5000 gives 5000 / 1000 * 10 = 50
         // points; the image then starts at 20 + 50 + 10 = 80 and spans y 10 to 40, straddling the
         // text baseline at y 20.
         contentStream.endText();
     
          
        // 서명 이미지가 있다면
      	if(!isEmpty(imgPath))
      	{
      	  // 해당 위치에 서명 이미지도 넣어준다.
          contentStream.drawImage(signImage, PADDING_X + textLength + SIGN_IMAGE_SPACE, PADDING_Y - 10, SIGN_IMAGE_WIDTH,  SIGN_IMAGE_HEIGHT);
        }

        // Each page's stream must be closed before the document is saved, or its content is not
        // written.
        contentStream.close();
        
      }

        try {
            // Overwrites the input file; if load or font reading fails earlier, the exception
            // leaves main instead of showing a dialog.
            document.save(filePath);
            
            JOptionPane.showMessageDialog(null, "서명이 완료되었습니다.", "서명 완료", JOptionPane.INFORMATION_MESSAGE);
        } catch (IOException e) {
        	 e.printStackTrace();
             JOptionPane.showMessageDialog(null, "서명 중 오류가 발생하였습니다.", "서명 실패", JOptionPane.ERROR_MESSAGE); 
        } finally {
            // Runs whether or not the save succeeded.
            in.close();
            document.close();
        }
	}
	
	/**
	 * Sign mode without an image: same bottom-left label and the same save-and-dialog flow.
	 */
	private void addSignPDF(String filePath, String name ,String fontPath) throws IOException {

		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

		File file = new File(filePath);
		PDDocument document = PDDocument.load(file);
		
		InputStream in = new FileInputStream(fontPath);
		PDType0Font font = PDType0Font.load(document, in);
        
        // 설정 해야하는 부분
     	float fontSize = 10;
     	
        pageCount = document.getNumberOfPages(); // 총페이지수
        String text = "작성자 : " + name;

   		
        for (int i = 0; i < pageCount; i++) {
         
         PDPage page = document.getPage(i);
        
         PDPageContentStream contentStream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND,true, true);
            
         contentStream.beginText();
         
         contentStream.setFont(font, fontSize);
        
            
         //get the width of the string to be drawn
         float textLength = font.getStringWidth(text) / 1000 * fontSize;
                
        
         //각 페이지에 서명 넣는 부분
         contentStream.newLineAtOffset(PADDING_X, PADDING_Y);
         contentStream.showText(text);
         contentStream.endText();
     
        contentStream.close();
        
      }

        try {
            document.save(filePath);
            
            JOptionPane.showMessageDialog(null, "서명이 완료되었습니다.", "서명 완료", JOptionPane.INFORMATION_MESSAGE);
        } catch (IOException e) {
        	 e.printStackTrace();
             JOptionPane.showMessageDialog(null, "서명 중 오류가 발생하였습니다.", "서명 실패", JOptionPane.ERROR_MESSAGE); 
        } finally {
        	in.close();
            document.close();
        }
	}

	
	/**
	 * Inspect mode: positions are computed from each page's right edge, so the stamp stays
	 * right-aligned on pages of different sizes.
	 */
	private void addInspectPDF(String filePath, String imgPath, String name , String fontPath) throws IOException {

		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

		File file = new File(filePath);
		PDDocument document = PDDocument.load(file);
		
		InputStream in = new FileInputStream(fontPath);
		PDType0Font font = PDType0Font.load(document, in);
        
		// 설정 해야하는 부분
     	float fontSize = 10;
        
        pageCount = document.getNumberOfPages(); // 총페이지수
        String text = "점검자 : " + name;
        
        
		// 작성하려는 이미지를 넣어준다.
		PDImageXObject signImage = isEmpty(imgPath) ? null : PDImageXObject.createFromFile(imgPath, document);
 		
 		
		for (int i = 0; i < pageCount; i++) {
			
			PDPage page = document.getPage(i);
			
			// Width of this page's media box, read for each page rather than once.
			float width = page.getMediaBox().getWidth();
			
			
			PDPageContentStream contentStream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true);
			
			// On a 595-point-wide page the label starts at 595 - 20 - 45 - 10 - textLength, so
			// with textLength 50 it spans 470 to 520, leaving the 10-point gap before the image.
			contentStream.beginText();
         
			contentStream.setFont(font, fontSize);
			
	            
			//get the width of the string to be drawn
			float textLength = font.getStringWidth(text) / 1000 * fontSize;
	                
			//각 페이지에 서명 넣는 부분
	         
			//text 길이로 오른쪽 끝슬 기준으로 잡아주기 
			contentStream.newLineAtOffset(width - PADDING_X - SIGN_IMAGE_WIDTH - SIGN_IMAGE_SPACE -  textLength, PADDING_Y);
			contentStream.showText(text);
			// The image sits at x = 595 - 20 - 45 = 530 on that page, ending 20 points from the
			// right edge.
			contentStream.endText();
     
			// 서명 이미지가 있다면
			if(!isEmpty(imgPath))
			{
		  	// 해당 위치에 서명 이미지도 넣어준다.
				contentStream.drawImage(signImage, width - PADDING_X - SIGN_IMAGE_WIDTH, PADDING_Y - 10, SIGN_IMAGE_WIDTH,  SIGN_IMAGE_HEIGHT);
			}

			contentStream.close();
			
        }

		try {
		    document.save(filePath);
		       
		    JOptionPane.showMessageDialog(null, "점검이 완료되었습니다.", "점검 완료", JOptionPane.INFORMATION_MESSAGE);
		} catch (IOException e) {
			 e.printStackTrace();
		     JOptionPane.showMessageDialog(null, "점검 중 오류가 발생하였습니다.", "점검 실패", JOptionPane.ERROR_MESSAGE); 
		} finally {
			in.close();
		    document.close();
		}
	}
	
	/**
	 * Inspect mode without an image still reserves the image width and gap, so the label ends 75
	 * points from the right edge.
	 */
	private void addInspectPDF(String filePath, String name , String fontPath) throws IOException {

		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		
		File file = new File(filePath);
		PDDocument document = PDDocument.load(file);
		
		
		InputStream in = new FileInputStream(fontPath);
		PDType0Font font = PDType0Font.load(document, in);
		
		// 설정 해야하는 부분
     	float fontSize = 10;
     	
		
		pageCount = document.getNumberOfPages(); // 총페이지수
		String text = "점검자 : " + name;
		
		
		for (int i = 0; i < pageCount; i++) {
			
			PDPage page = document.getPage(i);
			
			float width = page.getMediaBox().getWidth();
			
			
			PDPageContentStream contentStream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND,true, true);
			
			contentStream.beginText();
         
			contentStream.setFont(font, fontSize);
			
	            
			//get the width of the string to be drawn
			float textLength = font.getStringWidth(text) / 1000 * fontSize;
	                
			//각 페이지에 서명 넣는 부분
	         
			//text 길이로 오른쪽 끝슬 기준으로 잡아주기 
			contentStream.newLineAtOffset(width - PADDING_X - SIGN_IMAGE_WIDTH - SIGN_IMAGE_SPACE -  textLength, PADDING_Y);
			contentStream.showText(text);
			contentStream.endText();
     
			contentStream.close();
			
        }

		try {
			document.save(filePath);
			JOptionPane.showMessageDialog(null, "점검이 완료되었습니다.", "점검 완료", JOptionPane.INFORMATION_MESSAGE);
		} catch (IOException e) {
			 e.printStackTrace();
			 JOptionPane.showMessageDialog(null, "점검 중 오류가 발생하였습니다.", "점검 실패", JOptionPane.ERROR_MESSAGE); 
		} finally {
			in.close();
		    document.close();
		}
	}
	
	
	/**
	 * True for null or for a String that trim() reduces to length zero; any other non-null object
	 * is never empty.
	 */
	public static boolean isEmpty(Object obj) {
		 
		if (obj == null)
			return true;

		// For example, "   " trims to "" and counts as empty, while " a " does not.
		if ((obj instanceof String) && (((String) obj).trim().length() == 0)) {
			return true;
		}
		return false;
	}
}
