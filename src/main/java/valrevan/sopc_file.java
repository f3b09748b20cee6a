/*
 * Loads a file into a tree of elements. new_sopc_file reads and validates the file, swallowing any
 * load error and using an empty file node instead, wraps the result, and then appends a new SYSTEM
 * element named after the file's last path part. The constructor converts each top-level child:
 * SYSTEM children become systems, and others become plain elements with their subtrees copied.
 */
package valrevan;

import java.io.File;

import jptf.jptf_2;

import calvovex.calvovex_2;

public class sopc_file extends sopc_element
{
  public static sopc_file new_sopc_file(String path_name)
  {
    jptf_2 root_ptf = null;
    try
    {
      root_ptf = jptf_2.new_jptf_from_file_validated(path_name);
    }
    catch(Exception e){}
    
    if(root_ptf == null)
       root_ptf = jptf_2.new_jptf_file(""); 
    sopc_file return_file = new sopc_file(root_ptf);
    if(return_file != null)
    {
      return_file.set_name(path_name);
      sopc_system sopc_root_system = new sopc_system(return_file, null);
      sopc_root_system.set_name("SYSTEM");
      sopc_root_system.set_data(new File(path_name).getName());
    }
    return return_file;
  }
 
  public sopc_file(jptf_2 src_file) 
  {
    super(null, src_file);

    if(src_file == null)
      System.out.println("sopc_file: null jptf src");

    // Only file nodes are converted; any other node is logged and leaves the element empty.
    if(src_file.is_file())
    {
      for(int i = 0; i < src_file.get_child_count(); i++) 
      {
        jptf_2 child_ptf = src_file.get_child(i);
        if(child_ptf.get_name().equals("SYSTEM")) 
          new sopc_system(this, child_ptf);
        else 
          child_ptf.copy_ptf(new sopc_element(this, child_ptf));
      }
    } 
    else 
      calvovex_2.log_message("sopc_file", "Invalid src node. Must be a jptf file node");
  }

  /**
   * idx counts down on each system child, so idx 1 skips the first system and returns the second;
   * null when there are too few.
   */
  public sopc_system get_system_by_index(int idx) 
  {
    for(int i = 0; i < get_child_count(); i++) 
    {
      jptf_2 child_ptf = get_child(i);
      if(child_ptf instanceof sopc_system)
        if((--idx) < 0)
          return (sopc_system)child_ptf;
    }
    return null;
  }
}
