program main;
begin
   
end.
